/*
 * Holds one statement parameter: type, precision, scale, nullable, name and slot position from
 * Descriptor, plus its mode and the values bound for each parameter set. bind appends or replaces
 * the value for a set index and adjusts the mode. copyCachedInfo pulls cached metadata from
 * another Parameter without overriding a replaced literal's mode. values and scalesOrCalendars are
 * set where they are declared, so constructors that skip them still get empty lists.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Parameter extends Descriptor {
	public enum ParameterMode {
		UNKNOWN,
		INPUT,
		INPUT_OUTPUT,
		UNUSED,
		OUTPUT,
		REPLACED_LITERAL,
		DEFAULT_PARAMETER,
	        RETURN_VALUE
	}
	
	int truncate;
	Object minVal;
	Object maxVal;
	/**
	 * Indexed by zero-based parameter set; scalesOrCalendars is kept the same length by bind.
	 */
	List<Object> values = new ArrayList<>(); // one value per parameter set
	/**
	 * Single value set by the string and byte-array constructors, kept apart from values.
	 */
	Object value;
	ParameterMode mode;
	boolean bound;
	/**
	 * Holds the scale or Calendar given with each bound value, at the same index as that value.
	 */
	List<Object> scalesOrCalendars = new ArrayList<>();
	char paramType;
	boolean executeParam;

	public boolean parsermatched;
	public ParameterCollection matchedParamaterList;
	BufferWrite outBuffer = null;

	Parameter() {
		this.mode = ParameterMode.UNKNOWN;
		this.values = new ArrayList<>();
		this.scalesOrCalendars = new ArrayList<>();
		this.bound = false;
		this.value = null;
		this.name="";
		this.scale=-1;//Set scale to -1
		this.outBuffer = null;
	}
	
	/**
	 * Uses the caller's list itself as values, not a copy, and counts as already bound.
	 */
	Parameter(ArrayList vec) {
		this.mode = ParameterMode.UNKNOWN;
		this.values = vec;
		this.scalesOrCalendars = new ArrayList<>();
		this.bound = true;
		this.value = null;
		this.name="Vector";
		this.scale=-1;//Set scale to -1
		this.outBuffer = null;
	}

	Parameter(ParameterMode x) {
		mode = x;
		this.values = new ArrayList<>();
		this.scalesOrCalendars = new ArrayList<>();
		this.parsermatched = false;
		this.matchedParamaterList = null;
		this.paramType = 'c';
		this.outBuffer = null;
	}
	
	/**
	 * A literal holds exactly one value, paired with a null in scalesOrCalendars.
	 */
	public Parameter(Object x) {
	        mode = ParameterMode.REPLACED_LITERAL;
		this.values = new ArrayList<>();
		this.scalesOrCalendars = new ArrayList<>();

		this.values.add(x);
		this.scalesOrCalendars.add(null);
		this.outBuffer = null;
	}

	/**
	 * Only a replaced literal stores v, as its single value; other modes keep the empty list.
	 */
	Parameter(int t, int p, int s, int n, String nm, ParameterMode m, Object v) {
		type = t;
		precision = p;
		scale = s;
		nullable = n;
		name = nm;
		mode = m;
		if (mode==ParameterMode.REPLACED_LITERAL) {
			values = new ArrayList<>();
			values.add(v);
		}
		this.outBuffer = null;
	}

	public Parameter(String val, ParameterMode mode) {
		this.mode = mode;
		this.value = val;
		this.bound = false;
		this.parsermatched = false;
		this.matchedParamaterList = null;
		this.paramType = 'c';
		this.outBuffer = null;
	}

	public Parameter(ParameterMode mode, char type) {
		this.mode = mode;
		this.value = null;
		this.parsermatched = false;
		this.matchedParamaterList = null;
		this.paramType = type;
	}

	public Parameter(String val, ParameterMode mode, char type) {
		this.mode = mode;
		this.value = val;
		this.parsermatched = false;
		this.matchedParamaterList = null;
		this.paramType =  type;
	}

	public Parameter(byte[] bt, ParameterMode mode, int dbType, char ptype) {
		this.mode = mode;
		this.type = dbType;
		this.value = bt;
		this.bound = false;
		this.parsermatched = false;
		this.matchedParamaterList = null;
		this.paramType = ptype;
	}
	
	/**
	 * Copies type metadata from a cached descriptor and clears outBuffer. The mode comes from desc
	 * only when neither side is a replaced literal and desc's mode is known. With copyReplaced and
	 * a literal desc, this parameter becomes a literal holding desc's first value, replacing any
	 * values it had.
	 */
	void copyCachedInfo(Parameter desc, boolean copyReplaced) {
		type = desc.type;
		precision = desc.precision;
		scale = desc.scale;
		nullable = desc.nullable;
		name = desc.name;
		truncate = desc.truncate;
		minVal = desc.minVal;
		maxVal = desc.maxVal;
		this.outBuffer = null;
		slotPosition = desc.slotPosition;

		// a replaced literal keeps its mode; otherwise take the cached mode if known
		if (mode!=ParameterMode.REPLACED_LITERAL &&
		    desc.mode!=ParameterMode.REPLACED_LITERAL && 
		    desc.mode!=ParameterMode.UNKNOWN) {
			mode=desc.mode;
		}
		
		if (!copyReplaced) return;
		
		if (desc.mode==ParameterMode.REPLACED_LITERAL) {
			mode=ParameterMode.REPLACED_LITERAL;
			values = new ArrayList<>();
			scalesOrCalendars = new ArrayList<>();
			values.add(desc.values.get(0));
			scalesOrCalendars.add(null);
		}
		
	}
	
	/**
	 * Copies name, mode, type, value and flags, but not values, scalesOrCalendars, precision,
	 * scale or nullable.
	 */
	public Parameter(Parameter p) {
		this.name        = p.name;
		this.mode        = p.mode;
		this.type        = p.type;
		this.value       = p.value;
		this.bound       = p.bound;
		this.parsermatched = p.parsermatched;
		this.matchedParamaterList = p.matchedParamaterList;
		this.paramType   = p.paramType;
		this.truncate = p.truncate;
		this.minVal = p.minVal;
		this.maxVal = p.maxVal;
	}
	
	/**
	 * Copies the same fields as the copy constructor; value is set after construction and
	 * overrides the name the constructor stored there.
	 */
	public Parameter Clone() {
		Parameter p1 = new Parameter(this.name, this.mode);
		p1.name = this.name;
		p1.type = this.type;
		p1.value = this.value;
		p1.bound = this.bound;
		p1.parsermatched = this.parsermatched;
		p1.matchedParamaterList = this.matchedParamaterList;
		p1.paramType = this.paramType;
		p1.truncate = this.truncate;
		p1.minVal = this.minVal;
		p1.maxVal = this.maxVal;
		return p1;
	}
	
	@SuppressWarnings("unchecked")
	void bind(Object val, Object scaleOrCalendar, int parameterSets) throws SQLException {
		// An ArrayList replaces all values at once and leaves scalesOrCalendars as it is.
		if(val instanceof ArrayList) {
			values = (List) val;
		} else {
			if(parameterSets == 0) {
				values.clear();
				scalesOrCalendars.clear();
			}
			int size = values.size();
			// parameterSets is zero-based, and the list must already hold exactly that many
			// entries (append) or one more (replace the last). Example: with size 2, set 2
			// appends, set 1 replaces index 1, set 3 throws, and set 0 clears both lists first.
			if((parameterSets + 1 < size) || (size < parameterSets))
				throw new SQLException("Not all parameters bound for this set.", "S1000");
			if(parameterSets == size) { // OK it fits
				values.add(val);
				scalesOrCalendars.add(scaleOrCalendar);
			} else { // overwriting the same slot
				values.set(size - 1, val);
				scalesOrCalendars.set(size - 1, scaleOrCalendar);
			}
		}
		bound = true;
		// Once bound, OUTPUT and INPUT_OUTPUT become INPUT_OUTPUT, and any other mode, including
		// REPLACED_LITERAL, becomes INPUT.
		if(mode != ParameterMode.OUTPUT && mode != ParameterMode.INPUT_OUTPUT) {
			mode = ParameterMode.INPUT;
		} else {
			mode = ParameterMode.INPUT_OUTPUT;
		}
		this.outBuffer = null;
	}
	
	/**
	 * Slot positions above 8191 count as vectors.
	 */
	boolean isVector() {
		return slotPosition>8191;
	}

	public void SetName(String sName)
	{
		this.name = sName;
	}
	
	public String GetName()
	{
		return this.name;
	}

	public ParameterMode GetMode()
	{
		return this.mode;
	}

	public void SetMode(ParameterMode mode)
	{
		this.mode = mode;
	}

	public Object GetValue()
	{
		return this.value;
	}

	public Object GetValues()
	{
		return this.values;
	}

	public boolean GetBound() {
		return this.bound;
	}

	public char GetParamType()
	{
		return this.paramType;
	}

	public boolean isExecParam() {
		return executeParam;
	}

	public void SetExecParam(boolean value) {
		this.executeParam = value;
	}
}
