/*
 * Adds nothing to CoreCommandProcessor; ApplicationInfo names this class as its application
 * command class.
 */
package dalledor;

import general.CoreCommandProcessor;

public class AppCommandProcessor extends
		CoreCommandProcessor
{
}
