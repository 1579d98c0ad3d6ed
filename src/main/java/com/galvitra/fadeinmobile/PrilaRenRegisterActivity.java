package com.galvitra.fadeinmobile;

/**
 * Adds nothing; behaves exactly like PrilaRenPickerActivity under its own class name.
 */
public class PrilaRenRegisterActivity extends PrilaRenPickerActivity {
}
