package com.f1j.ss.report;

/**
 * The model of the dialog that chooses which bands of a template show. Nothing reads it yet: the
 * bands are shown and hidden through the template's banding model.
 */
public class ChooseBandsDlgModel
{
    ChooseBandsDlgModel(TemplateModel template)
    {
    }
}
