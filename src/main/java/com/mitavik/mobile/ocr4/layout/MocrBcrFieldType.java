package com.mitavik.mobile.ocr4.layout;

/**
 * What a business card field holds. Text is any text the reader could not classify.
 */
public enum MocrBcrFieldType
{
    Name,
    Company,
    Job,
    Phone,
    Mobile,
    Fax,
    Email,
    Web,
    Address,
    Text
}
