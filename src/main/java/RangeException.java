////////////////////////////////////////////////////////////////////////////////

/**
* This class represents a runtime exception, which doens't need to be caught.
*/
public final class RangeException extends RuntimeException
{
   /** Constructor
   *
   *@param number = dummy
   */
   public RangeException(int number) {}
}

////////////////////////////////////////////////////////////////////////////////

///// End of file "RangeException.java" /////
