package com.dalbelix.compiler.standalone;

import com.dalbelix.compiler.ByteCodeObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the catalog of data and rules to load for each level.
 */
class MetaData
{
    /**
     * Array containing data to be loaded at each level
     */
    private List<List<ByteCodeObject>> _dataArray;

    /**
     * Array containing programs to be installed at each level
     */
    private List<List<ByteCodeObject>> _programArray;

    /**
     * Constructor that preallocates the necessary parts the arrays based on the highest level
     * used.
     * 
     * @param levels
     */
    public MetaData (int levels)
    {
        _dataArray = new ArrayList<List<ByteCodeObject>>();
        _programArray = new ArrayList<List<ByteCodeObject>>();

        // One empty data list and one empty program list per level, so valid levels run 1..levels.
        // For example, MetaData(3) accepts levels 1, 2 and 3 only.
        for (int i = 0; i < levels; i++) {
            _dataArray.add(new ArrayList<ByteCodeObject>());
            _programArray.add(new ArrayList<ByteCodeObject>());
        }
    }

    /**
     * Obtains the rules to install at the specified level.
     * 
     * @param level
     */
    public List<ByteCodeObject> getProgram (int level)
    {
        // Levels are 1-based, so level 1 maps to index 0. Level 0 or a level above the count
        // throws IndexOutOfBoundsException. The returned list is the live one.
        return _programArray.get(level - 1);
    }

    /**
     * Adds compiled data to be loaded into the workspace at the given level.
     * 
     * @param level
     * @param data
     */
    public void addData (int level, List<ByteCodeObject> data)
    {
        // Appends to anything already added for this level rather than replacing it.
        _dataArray.get(level - 1).addAll(data);
    }

    /**
     * Adds compiled data to be loaded into the workspace at the given level.
     * 
     * @param level
     * @param data
     */
    public void addData (int level, ByteCodeObject data)
    {
        _dataArray.get(level - 1).add(data);
    }

    /**
     * Adds a program to be installed at the specified level.
     * 
     * @param level
     * @param programs
     */
    public void addProgram (int level, List<ByteCodeObject> programs)
    {
        // Programs accumulate per level like data; repeated calls append.
        _programArray.get(level - 1).addAll(programs);
    }
}
