/*
 * Prints a fixed greeting to standard output and then exits.
 */
package ru.landaro.vkid_spring_security;

public class App {

    public static void main(String[] args) {
        System.out.println("Hello World!");
    }

}
