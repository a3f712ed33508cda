/*
 * Defines aggregation operations as OpDef constants. Each constant stores its operation name and
 * two integer sets, allowed args and allowed dimensions, and returns them through the OpDef
 * accessors; every constant here leaves the dimensions set empty.
 */
package com.dalbelix.datastructure;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

enum AggOps implements OpDef {
	TOTAL("total", setInstance(1), Collections.<Integer>emptySet()),
	MIN("min", setInstance(1, 2), Collections.<Integer>emptySet()),
	MIN_DEFAULT("min_default", setInstance(1, 2), Collections.<Integer>emptySet()),
	MAX("max", setInstance(1, 2), Collections.<Integer>emptySet()),
	MAX_DEFAULT("max_default", setInstance(1, 2), Collections.<Integer>emptySet()),
	COUNT("count", setInstance(0), Collections.<Integer>emptySet());

	private final String _opName;
	private final Set<Integer> _allowedArgs;
	private final Set<Integer> _allowedDimensions;
	
	private AggOps(String opName, Set<Integer> allowedArgs, Set<Integer> allowedDimensions) {
		assert opName != null;
		assert allowedArgs != null;
		assert allowedDimensions != null;
		_opName = opName;
		// Wrapped unmodifiable, so callers of the accessors cannot alter a constant's sets, which
		// are shared by every use of that constant.
		_allowedArgs = Collections.unmodifiableSet(allowedArgs);
		_allowedDimensions = Collections.unmodifiableSet(allowedDimensions);
	}

	@Override
	public String opName() {
		return _opName;
	}

	@Override
	public Set<Integer> allowedArgs() {
		return _allowedArgs;
	}

	@Override
	public Set<Integer> allowedDimensions() {
		return _allowedDimensions;
	}
	
	/**
	 * Builds a LinkedHashSet from the varargs, keeping first-seen order and dropping repeats; with
	 * no arguments it returns an empty mutable set.
	 */
	static <T> Set<T> setInstance(T ... args) {
		Set<T> set = new LinkedHashSet<>();
		for (T t : args) {
			set.add(t);
		}
		return set;
	}
}
