/*
 * Declares an empty type with no fields or methods, so an instance carries only its class.
 */
package com.welsalor.mp3.mp3cutter.model.event;

public class Placeholder {
}
