package com.pelrafen.metadata.model;

@SuppressWarnings("serial")
public class Icon extends Message {
}
