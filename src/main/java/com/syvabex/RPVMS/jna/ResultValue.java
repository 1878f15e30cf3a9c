/*
 * Holds up to 22 optional Measurement slots, one per result kind, with Lombok accessors.
 * setMeasurementIndex gives each non-null slot a fixed number from 1 to 22 in declaration order.
 * The number belongs to the slot and not to its position among the present ones, so if DELTA is
 * null, VEGA still gets 3. Product.clear resets the resultValue of these same slots.
 */
package com.syvabex.RPVMS.jna;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResultValue {
	Measurement PRICE;
	Measurement DELTA;
	Measurement VEGA;
	Measurement GAMMA;
	Measurement DURATION;
	Measurement CONVEXITY;
	Measurement SPREADOVERYIELD;
	Measurement PV01;
	Measurement FRTB_DELTA_GIRR;
	Measurement FRTB_DELTA_CSR;
	Measurement FRTB_DELTA_FX;
	Measurement FRTB_DELTA_EQ;
	Measurement FRTB_DELTA_CM;
	Measurement FRTB_VEGA_GIRR;
	Measurement FRTB_VEGA_FX;
	Measurement FRTB_VEGA_EQ;
	Measurement FRTB_VEGA_CM;
	Measurement FRTB_CVR_GIRR;
	Measurement FRTB_CVR_FX;
	Measurement FRTB_CVR_EQ;
	Measurement FRTB_CVR_CM;
	Measurement CASHFLOW;

	/**
	 * Call this after the slots are filled, because null slots are skipped. A slot assigned
	 * afterwards keeps its old index, which is 0 for a new Measurement.
	 */
	public void setMeasurementIndex() {
		if (PRICE != null) {
			this.PRICE.setIndex(1);
		}
		if (DELTA != null) {
			this.DELTA.setIndex(2);
		}
		if (VEGA != null) {
			this.VEGA.setIndex(3);
		}
		if (GAMMA != null) {
			this.GAMMA.setIndex(4);
		}
		if (DURATION != null) {
			this.DURATION.setIndex(5);
		}
		if (CONVEXITY != null) {
			this.CONVEXITY.setIndex(6);
		}
		if (SPREADOVERYIELD != null) {
			this.SPREADOVERYIELD.setIndex(7);
		}
		if (PV01 != null) {
			this.PV01.setIndex(8);
		}
		// The thirteen FRTB slots take 9 through 21. The VEGA and CVR groups have no CSR slot, so
		// the numbering runs on without a gap.
		if (FRTB_DELTA_GIRR != null) {
			this.FRTB_DELTA_GIRR.setIndex(9);
		}
		if (FRTB_DELTA_CSR != null) {
			this.FRTB_DELTA_CSR.setIndex(10);
		}
		if (FRTB_DELTA_FX != null) {
			this.FRTB_DELTA_FX.setIndex(11);
		}
		if (FRTB_DELTA_EQ != null) {
			this.FRTB_DELTA_EQ.setIndex(12);
		}
		if (FRTB_DELTA_CM != null) {
			this.FRTB_DELTA_CM.setIndex(13);
		}
		if (FRTB_VEGA_GIRR != null) {
			this.FRTB_VEGA_GIRR.setIndex(14);
		}
		if (FRTB_VEGA_FX != null) {
			this.FRTB_VEGA_FX.setIndex(15);
		}
		if (FRTB_VEGA_EQ != null) {
			this.FRTB_VEGA_EQ.setIndex(16);
		}
		if (FRTB_VEGA_CM != null) {
			this.FRTB_VEGA_CM.setIndex(17);
		}
		if (FRTB_CVR_GIRR != null) {
			this.FRTB_CVR_GIRR.setIndex(18);
		}
		if (FRTB_CVR_FX != null) {
			this.FRTB_CVR_FX.setIndex(19);
		}
		if (FRTB_CVR_EQ != null) {
			this.FRTB_CVR_EQ.setIndex(20);
		}
		if (FRTB_CVR_CM != null) {
			this.FRTB_CVR_CM.setIndex(21);
		}
		// CASHFLOW is numbered last even though it is not an FRTB slot.
		if (CASHFLOW != null) {
			this.CASHFLOW.setIndex(22);
		}
	}
}
