/*
 * Describes an operator by its name and two sets of allowed integer values.
 */
package com.dalbelix.datastructure;

import java.util.Set;

interface OpDef{
    public String opName();
    public Set<Integer> allowedArgs();
    public Set<Integer> allowedDimensions();
}
