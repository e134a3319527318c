/*
 * Describes one stored procedure argument: its direction, a java.sql.Types code, and the value as
 * text, which ProcedureInvokerImpl converts by that code.
 */
package com.brinerio.dao.model;

public class Param {

	private Direction direction;
	private int type;
	private String value;
	
	/**
	 * Defaults the direction to IN.
	 */
	public Param(int type,String value){
		this.direction=Direction.IN;
		this.type=type;
		this.value=value;
	}
	
	public Param(Direction direction,int type,String value){
		this.direction=direction;
		this.type=type;
		this.value=value;
	}
	
	public Direction getDirection() {
		return direction;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Setters return this so calls can be chained.
	 */
	public Param setDirection(Direction direction) {
		this.direction = direction;
		return this;
	}

	public Param setValue(String value) {
		this.value = value;
		return this;
	}
	
	@Override
	public String toString(){
		StringBuilder builder=new StringBuilder();
		builder.append("Param[").append("direction=").append(direction).append(", ").
		append("value=").append(value).append("]");
		return builder.toString();
	}

}
