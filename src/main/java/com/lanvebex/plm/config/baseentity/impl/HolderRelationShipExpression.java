/*
 * Wraps a kernel Relationship for an instance connection and reads or writes its data. The
 * physicalid and the dotted id come from a one-row select, the type from the relationship itself,
 * and attributes from get and set calls. Kernel failures come back as CfgException. Subclasses
 * decide hasEffectivity from their storage schema, and openBuRelIfNotAlreadyOpen opens the
 * relationship at most once per holder.
 */
package com.lanvebex.plm.config.baseentity.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/** An instance connection that carries an effectivity; the subclasses say how it is stored. */
public abstract class HolderRelationShipExpression {

    public Relationship mRelationShip;

    /** The connection's physicalid, set by the subclasses. */
    public String relationshipPID;

    /**
     * Set once open returns and never cleared here, so later calls skip open.
     */
    private boolean opened = false;

    /**
     * Only stores the relationship: relationshipPID stays null until a subclass sets it.
     */
    public HolderRelationShipExpression(Context context, Relationship relationship) {
        this.mRelationShip = relationship;
    }

    /** Whether the connection has an effectivity, as its storage schema says. */
    public abstract boolean hasEffectivity(Context context);

    public void openBuRelIfNotAlreadyOpen(Context context) throws MatrixException {
        if (!opened) {
            mRelationShip.open(context);
            opened = true;
        }
    }

    /**
     * Queries the kernel on each call instead of using relationshipPID.
     */
    public String getPhysicalId(Context context) throws CfgException {
        return select(context, "physicalid");
    }

    /** The connection id (dotted form). */
    public String getName(Context context) throws CfgException {
        return select(context, "id");
    }

    public String getType(Context context) {
        return mRelationShip.getTypeName();
    }

    public Attribute getAttribute(Context context, String attributeName) throws CfgException {
        try {
            return mRelationShip.getAttributeValues(context, attributeName, true);
        } catch (MatrixException e) {
            throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Cannot read the attribute " + attributeName + " of the connection " + relationshipId());
        }
    }

    public void setAttribute(Context context, String attributeName, String value) throws CfgException {
        // Builds a one-entry attribute list so that a single value goes through the list-based
        // setAttributeValues; a kernel failure is tagged ErrorGetSetData.
        AttributeList attributes = new AttributeList();
        attributes.add(new Attribute(new AttributeType(attributeName), value));
        try {
            mRelationShip.setAttributeValues(context, attributes);
        } catch (MatrixException e) {
            throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Cannot set the attribute " + attributeName + " of the connection " + relationshipId());
        }
    }

    /** The id the relationship was made from. */
    private String relationshipId() {
        // The relationship's name serves as the id passed to the selects and shown in the error
        // messages.
        return mRelationShip.getName();
    }

    private String select(Context context, String select) throws CfgException {
        try {
            // Selects one value for one relationship and takes row 0. A failure in the kernel is
            // tagged ErrorObjectNotFound, unlike the ErrorGetSetData of the attribute methods.
            RelationshipWithSelect row = (RelationshipWithSelect) Relationship
                    .getSelectRelationshipData(context, new String[] { relationshipId() }, new StringList(select)).getElement(0);
            return row.getSelectData(select);
        } catch (MatrixException e) {
            throw new CfgException(e, EnumCfgException.ErrorObjectNotFound, "Cannot read the connection " + relationshipId());
        }
    }
}
