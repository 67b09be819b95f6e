/*
 * Declares no constants, and being final it cannot be subclassed to add any.
 */
package eu.bl.common;

public final class EmptyRes
{
}
