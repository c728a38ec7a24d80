/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenriza.jdbc.newchild;

public class NewSchema {

}
