/*
 * Connection settings of a file export, holding only the target path.
 */
package io.milerix.metadata.iwmeta.job.export.file;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class Connection {
    private String targetPath;
}
