package io.milerix.metadata.common;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

/** A Mongo ObjectId as extended JSON gives it: {"$oid": "..."}. */
@Getter
@ToString
public class Oid {
    @JsonProperty("$oid")
    private String oid;
}
