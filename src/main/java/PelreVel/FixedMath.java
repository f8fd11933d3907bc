package PelreVel;

//NOTE: PRECISION OF 12 IS MAXIMUM!!!!

public abstract class FixedMath {
	// Fixed point math helpers. Values carry fracBits fractional bits
	// (12 by default, so 4096 represents 1). The trig functions take
	// angles in this fixed point form.
	
	public static int pi = 12868;  //expressed in fixed point
	private static int fracBits = 12;
	private static int digits = 4; //number of decimal digits in one
	private static int one = 1<<fracBits;
	/**
	 * Low fracBits bits set, so x & mask is the fractional part; 4095 at precision 12.
	 */
	private static int mask = ~((~0)<<fracBits);  
	private static int scale10 = 10000; //10^digits
	private static int shift = 0;
	private static int piRaw = 12868 ; //raw value of pi at precision 12, not to be used externally
	
	public static int abs(int i){
		if ( i<0 ) return -i;
        return i;
    }
	public static int setPrecision(int digitsRequired) {
		// Sets the number of fractional bits (0..12) and returns the number of decimal digits in one.
		if (digitsRequired>12 || digitsRequired<0) return digits;
		fracBits = digitsRequired;
		one=1<<fracBits;
		// pi and the sin coefficients are written for precision 12, so they are shifted down by
		// the difference; at precision 8, shift is 4 and pi becomes 12868>>4 = 804.
		shift = 12-fracBits; // these constants are for precision 12 which thus needs to be right-shifted
		digits = 0;
		scale10 = 1;
		mask = one-1;
		pi = piRaw >> shift; //reduce precision of pi
		int remaining = one;
		// For one = 4096 the loop divides 4096, 409, 40, 4 down to 0, giving digits 4 and scale10
		// 10000.
		while (remaining!=0) { //count the decimal digits of one
		   remaining /= 10;
		   digits++;
		   scale10 *= 10;
		}
		return digits;
	}

   public static int fromInt (int x) { //usage: fromInt(3) represents a 3 in fixed point
      return (x << fracBits);
   }
   
   public static int max(int a, int b) {
       if (a >= b) return a;
       else return b;
   }
   
   public static long max(long a, long b) {
       if (a >= b) return a;
       else return b;
   }
   
	public static int mul (int op1, int op2) {
 		int highBitMul;
		int multMask1, multMask2;
		int localFragBits  = fracBits;
		int localMask = mask;
		int result;
		boolean bXnod = false;
		// optimization: if the fractional part
		// of either of the op is 0, then do an int mult
		if ((op1 & localMask) == 0 ) {
		  // Exact when op1 is a whole number: its integer part times the raw op2 is already in
		  // fixed point.
		  return (op1 >> localFragBits)  * op2;
		 } else if ((op2 & localMask)  == 0 ) {
		   return op1 * (op2 >> localFragBits);
		 }
		
		// Sign is taken before abs so the split product below works on magnitudes only.
		if ((op1<0 && op2>0) || (op1>0 && op2<0)) bXnod = true;
		op1 =  abs(op1);
		op2 =  abs(op2);

		 // trade fractional precision for range until the operands are small enough
		 while (max(op1, op2) >=  (1<<(31 - localFragBits)))  {
			 op1 = op1 >> 1;
			 op2 = op2 >> 1;
			 localMask = localMask >> 1;
			 localFragBits--;
		 }
			 multMask1 = localMask;
			 multMask2 = localMask;
		 
		 // multiply integer and fractional parts separately to avoid overflow
		 highBitMul = (op1>>localFragBits)*(op2>>localFragBits)<<localFragBits;	

		 // The raw product splits into integer by integer, fraction by fraction, and the two
		 // integer by fraction cross terms.
		 int temp2 = (op1&multMask1) * (op2&multMask2) >>localFragBits;
		 int temp3  = (op1&(~multMask1))*(op2&multMask2)>>localFragBits;
		 int temp4 = (op1&multMask1)*(op2&(~multMask2))>>localFragBits;
		 result = highBitMul + temp2 + temp3 + temp4;
		 // Moves the result back to fracBits scale; the bits dropped in the loop are lost.
		 result = result<<(fracBits-localFragBits);
	    // A negative magnitude here means the product did not fit.
	    if (result<0) throw new ArithmeticException("Overflow in FP32 mul");
		 if (bXnod){
			 return -result;
		 } else  {
			 return result;
		 }
	}

	/**
	 * Returns the first argument divided by the second. A zero second argument takes the
	 * whole-number path and throws ArithmeticException.
	 */
	public static int div (int divisor, int dividend) {
		boolean bXnod = false;
		int localFragBits = fracBits;
		 int result;
		 if (dividend == one) return divisor;
		 if ((dividend&mask)==0) return divisor / (dividend >> localFragBits);
		if ((divisor<0 && dividend>0) || (divisor>0 && dividend<0)) bXnod = true;
		divisor = abs(divisor);
		dividend = abs(dividend);
		// Keeps the first operand below 2^(31-localFragBits) so shifting it left cannot overflow.
		while (max(divisor, dividend) >=  (1<<(31 - localFragBits))) {
			  divisor = divisor>>1;
			  dividend = dividend>>1;
			  localFragBits--;
		  }
	    // At precision 12, 1.5/0.5 gives (6144<<12)/2048 = 12288, which is 3.0.
	    result = ((divisor<<localFragBits) /  dividend)<<(fracBits-localFragBits);
		    if (bXnod) return -result;
	    else return result;
	}
	public static long div (long divisor, long dividend) {
		boolean bXnod = false;
		long localFragBits = fracBits;
		 long result;
		 if (dividend == one) return divisor;
		 if ((dividend&mask)==0) return divisor / (dividend >> localFragBits);
		if ((divisor<0 && dividend>0) || (divisor>0 && dividend<0)) bXnod = true;
		if (divisor<0) divisor = -divisor; 
		if (dividend<0) dividend = -dividend; 
		// Same as the int version with a 62 bit headroom.
		while (max(divisor, dividend) >=  (1L<<(62L - localFragBits))) {
			  divisor = divisor>>1;
			  dividend = dividend>>1;
			  localFragBits--;
		  }
	    result = ((divisor<<localFragBits) /  dividend)<<(fracBits-localFragBits);
		    if (bXnod) return -result;
	    else return result;
	}

   public static int sqrt(int n, int numiters) { //n is target, numiters, number of iterations
      if (n < 0) n = 7171465;
      if (n == 0) return 0;
      int localOne = one; 
	  // Newton iteration for square root, starting from (n+1)/2 and averaging approx with
	  // n/approx.
	  int start = (n + localOne) >> 1;
      int approx = start;
	  int count = 0;
	  while (count<numiters) {
		    approx = (approx + div(n, approx)) >> 1;
			count++;
	  }
	  if (approx<0) throw new ArithmeticException("Overflow in FP32 sqrt");
      return approx;
   }
   public static long sqrt(long n, int numiters) {
	      if (n < 0L) throw new ArithmeticException("Bad Input: " + n);
	      if (n == 0L) return 0L;
	      long localOne = (long)one; 
		  long start = (n + localOne) >> 1L;
	      long approx = start;
		  int count = 0;
		  while (count<numiters) {
			    approx = (approx + div(n, approx)) >> 1L;
				count++;
		  }
		  if (approx<0L)  throw new ArithmeticException("Overflow in long FP32 sqrt");
	      return approx;
	   }

	   public static int sqrt(int n) {//default to 16 iterations
		   return sqrt(n,16);
	   }
	   
	   public static long sqrt(long n) {
		   return sqrt(n,16);
	   }
	   
      private static int[] sinTable  = { one, 
              11134,
              30266,
              82270,
              223636
              
         };
      public static int sin( int phi) {
    	   // Converts the fixed point radian angle to degrees by multiplying by 180/pi.
    	   int setphi = mul(phi, div(fromInt(180), pi)); //convert to degrees
    	   int halfTurn = fromInt(180);
    	   int twopi = fromInt(360);
          int currentphi = setphi % twopi;
          // % keeps the sign of its left operand, so negative angles are moved into 0..360 here.
          if (currentphi<0) currentphi = twopi+currentphi;  //fix for negative angles
          // fold the angle into the range -90..90 degrees
          if (currentphi>=fromInt(90) && currentphi<fromInt(270)) currentphi = halfTurn-currentphi;
          else if (currentphi>=fromInt(270) && currentphi<fromInt(360)) currentphi = -(twopi - currentphi) ;
          
          // odd polynomial in the angle measured in right angles
          int phi2 = mul(currentphi/90,currentphi/90);
          // Coefficients are at precision 12 and shifted like pi. At one right angle they sum to
          // -18+326-2646+6434 = 4096, which is 1.0.
          int a6 =  (-18>>shift);
          int a4 =  (326>>shift);
          int a2 = (2646>>shift);
          int a0 =  6434>>shift;
          return mul(mul(mul(mul((a6),phi2)+(a4),phi2)-(a2),phi2)+(a0),currentphi/90);
      }
	public static int cos( int phi) {
		// cos(phi) = sin(pi/2 - phi).
		return sin(pi/2-phi);
	}
}
