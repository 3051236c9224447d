/*
 * Holds a list of names and a byte array, both null until assigned.
 */
package ValviFen;

public class Resources {

	String[] names;
	byte[] data;	
	
	Resources()
	{	
	}
}
