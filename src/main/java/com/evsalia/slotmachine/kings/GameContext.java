/*
 * Declares an empty public class that has no fields or methods.
 */
package com.evsalia.slotmachine.kings;

public class GameContext
{
}
