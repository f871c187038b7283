package com.fenvidor.rsb;

/**
 * Stream types for fields flagged with StreamBindingAnnotation.
 */
public enum TypeBinding {
	  /**
	   * The U-prefixed values are the unsigned variants of the same widths.
	   */
	  LONG,
	  INT,
	  SHORT,
	  BYTE,
	  DOUBLE,
	  FLOAT,
	  ULONG,
	  UINT,
	  USHORT,
	  UBYTE,
	  TRANSIENT
}
