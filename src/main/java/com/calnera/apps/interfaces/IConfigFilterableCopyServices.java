package com.calnera.apps.interfaces;

public interface IConfigFilterableCopyServices {

    class TypeOfCopy {
    }
}
