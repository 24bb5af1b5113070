package com.tornelia.icedroidplus.core.global.domain;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * An amount of money (or a rate, such as a tax of 0.08). The arithmetic returns the plain
 * BigDecimal result, which callers put back into a Money; a null operand counts as zero.
 */
public class Money
{
	public BigDecimal value;

	public Money()
	{ value = BigDecimal.ZERO; }

	/**
	 * An int gives an exact amount with scale 0.
	 */
	public Money(int amount)
	{ value = new BigDecimal(amount); }

	/**
	 * Null or blank gives zero. Text that is not a number throws NumberFormatException.
	 */
	public Money(String amount)
	{ value = amount == null || amount.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(amount.trim()); }

	public Money(BigDecimal amount)
	{ value = amount == null ? BigDecimal.ZERO : amount; }

	public BigDecimal add(Money other)
	{ return add(other == null ? null : other.value); }

	/**
	 * A null other leaves the value unchanged, for example 12.50 + null = 12.50.
	 */
	public BigDecimal add(BigDecimal other)
	{ return other == null ? value : value.add(other); }

	/**
	 * Unlike add, a null other gives zero, as if multiplied by zero.
	 */
	public BigDecimal multiply(Money other)
	{ return other == null ? BigDecimal.ZERO : value.multiply(other.value); }

	/**
	 * other must not be null, and dividing by a zero value throws ArithmeticException. DECIMAL64
	 * keeps 16 significant digits, for example 10 / 3 = 3.333333333333333.
	 */
	public BigDecimal divide(Money other)
	{ return value.divide(other.value, MathContext.DECIMAL64); }

	/** Rounded to cents, in the device's currency format. */
	public String toCurrencyString()
	{ return NumberFormat.getCurrencyInstance().format(value.setScale(2, RoundingMode.HALF_UP)); }

	/** The exact amount as plain digits, with at least two decimals, e.g. "12.50" or "1.136625". */
	public String toExactString()
	{ return value.setScale(Math.max(2, value.stripTrailingZeros().scale()), RoundingMode.HALF_UP).toPlainString(); }
}
