package com.calnera.apps.effectivity;

public class CFFEffectivityExpression {
}
