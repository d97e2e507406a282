package com.pelrafen.itvclient.common;

//global parameters
public interface Global {
    //format: MajorVersion,MinorVersion,Release,TimeStamp
    String STR_VERSION_DEVELOP = "4,8,2,0";
}
