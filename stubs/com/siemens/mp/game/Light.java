/*
 * Stand-in for the Siemens phone's display backlight, a device that no registry serves: it prints
 * the light's new state on the console.
 */
package com.siemens.mp.game;

public class Light
{
    public static void setLightOn(){
        System.out.println("Light: on");
    }

    public static void setLightOff(){
        System.out.println("Light: off");
    }
}
