/*
 * Declares an empty class with no fields or methods.
 */
package com.ssm.impuls.at16swifi.tool;

public class MathString {
}
