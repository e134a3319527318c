/*
 * Marks a procedure parameter as bound input, registered output, or both.
 */
package com.brinerio.dao.model;

public enum Direction {
	IN,OUT,INOUT
}
