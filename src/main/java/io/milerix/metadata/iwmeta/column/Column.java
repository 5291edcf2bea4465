/*
 * Column entry of a file export configuration, holding only its name.
 */
package io.milerix.metadata.iwmeta.column;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class Column {
    private String name;
}
