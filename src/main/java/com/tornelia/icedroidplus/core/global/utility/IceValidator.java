/*
 * Static checks on an EditText's text, each trimming surrounding whitespace first, so a field of
 * only spaces counts as empty and fails the email and phone patterns.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks of the text the guest typed into a form field.
 */
public class IceValidator
{
	public static boolean isFieldEmpty(EditText field)
	{ return field.getText() == null || field.getText().toString().trim().isEmpty(); }

	public static boolean isEmailValid(EditText field)
	{ return Patterns.EMAIL_ADDRESS.matcher(field.getText().toString().trim()).matches(); }

	public static boolean isPhoneNumberValid(EditText field)
	{ return Patterns.PHONE.matcher(field.getText().toString().trim()).matches(); }
}
