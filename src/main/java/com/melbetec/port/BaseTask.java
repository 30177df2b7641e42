/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.melbetec.port;

public abstract class BaseTask {}
