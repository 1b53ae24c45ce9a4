/*
 * Declares an empty class with no fields or methods.
 */
package com.zalvebex.data;

public class GameConfig {
}
