/*
 * Pairs a name with a path as two public, mutable strings.
 */
package com.tallerex.discounts.touch;

/**
 * One image
 */

public class OneImage {

    public String Name,  Path;

    public OneImage(String name, String path) {
        Name = name;
        Path = path;
    }

}
