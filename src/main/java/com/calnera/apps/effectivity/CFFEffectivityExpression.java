package com.calnera.apps.effectivity;

/** The effectivity expression of an object of the second schema (ER). */
public class CFFEffectivityExpression {
}
