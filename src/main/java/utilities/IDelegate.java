/*
 * Callback contract with overloads taking no argument, one argument, an array or two arguments.
 */
package utilities;

public interface IDelegate
{
    public Object invoke();
    public Object invoke(Object delegateParms);
    public Object invoke(Object[] delegateParms);
    public Object invoke(Object delegateParm1, Object delegateParm2);
}
