/*
 * Contract for nodes reporting a block name and a parent-derived source Region.
 */
package datalog.ast;

import com.dalbelix.common.Region;

public interface Locatable {
    public String getBlockName();

    public Region findBestParentRegion();
}
