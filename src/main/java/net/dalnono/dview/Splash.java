package net.dalnono.dview;

/**
 * Anchor class for the splash image resource.
 */
public class Splash
{
}
