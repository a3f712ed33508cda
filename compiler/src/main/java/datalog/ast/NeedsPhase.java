/*
 * Tracks which of 15 numbered phases a program needs, with six phases preset for every program and
 * more added by index. Each last* method returns the highest set phase within its range: below 9,
 * up to 10, or 11 through 13, and 0 when nothing in the range is set.
 */
package datalog.ast;

class NeedsPhase
{
    private boolean[] phases = new boolean[15];
    
    public void add(int phase)
    {
	// Indices outside 0 to 14 throw ArrayIndexOutOfBoundsException.
	phases[phase] = true;
    }
    
    public boolean needsPhase(int phase)
    {
	return phases[phase];
    }
    
    
    public NeedsPhase()
    {
	/* Phases every program goes through */

	phases[0] = true;
	phases[1] = true;
	phases[4] = true;
	phases[5] = true;
	phases[8] = true;
	phases[9] = true;
    }
    
    public int lastPrePolymorphism()
    {
	int max = 0;
	for (int i = 0; i < phases.length; i++)
	    if (i < 9)
		if (phases[i] && i > max)
		    max = i;
	return max;
    }
    
    public int lastPreNormalization()
    {
	int max = 0;
	for (int i = 0; i < phases.length; i++)
	    if (i <= 10)
		if (phases[i] && i > max)
		    max = i;
	return max;
    }
    
    public int lastPreRecursion()
    {
	int max = 0;
	for (int i = 0; i < phases.length; i++)
	    if (i > 10 && i <= 13)
		if (phases[i] && i > max)
		    max = i;
	return max;
    }
}
