package com.galvedor.phoenixproject;

/**
 * Declares no fields or methods.
 */
public class ContainerApp {
}
