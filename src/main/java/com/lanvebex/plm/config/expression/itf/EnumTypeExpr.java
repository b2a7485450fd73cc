/*
 * Selects whether an expression's XML is returned raw or XSL-transformed.
 */
package com.lanvebex.plm.config.expression.itf;

public enum EnumTypeExpr {
    TypeXML, TypeXSLTransformed
}
