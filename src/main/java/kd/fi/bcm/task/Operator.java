/*
 * Declares an empty abstract base class with no fields or methods.
 */
package kd.fi.bcm.task;

public abstract class Operator {
}
