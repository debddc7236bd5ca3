// Stand-in for a Play Billing internal type named only in signatures.
package com.google.android.gms.internal.play_billing;

public class c4_2 {}
