/*
 * Stand-in for the CST product's native pricing library, built into mod/CST.so by the Maven build.
 * It is not the real library: it prices a plain call on SPOT over STRIKE so that conf/CST.json
 * can be evaluated end to end.
 */

/* Returns NOTIONAL * QUANTITY * max(SPOT - STRIKE, 0) / BASE_PRICE and writes DELTA through delta. */
double CST_Price(double basePrice, double strike, double notional, int quantity, double spot, double *delta)
{
	if (spot > strike) {
		*delta = notional * quantity / basePrice;
		return notional * quantity * (spot - strike) / basePrice;
	}
	*delta = 0.0;
	return 0.0;
}
