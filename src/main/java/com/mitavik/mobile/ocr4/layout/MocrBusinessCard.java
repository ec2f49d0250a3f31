package com.mitavik.mobile.ocr4.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of business card reading: the card's fields in the order they were found.
 */
public final class MocrBusinessCard
{
    private final List<MocrBcrField> _bcrFields;

    public MocrBusinessCard(List<MocrBcrField> bcrFields)
    {
        _bcrFields = Collections.unmodifiableList(new ArrayList<MocrBcrField>(bcrFields));
    }

    public List<MocrBcrField> getBcrFields()
    {
        return _bcrFields;
    }
}
