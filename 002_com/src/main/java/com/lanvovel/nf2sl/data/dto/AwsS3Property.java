package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of an AWS S3 output (sent to the flow engine).
 */
public enum AwsS3Property implements ILogServerPropertyDef {
    BUCKET_NAME(Def.string(true, true)),
    FOLDER(Def.string(false, true));

    private final Def def;

    AwsS3Property(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }
}
