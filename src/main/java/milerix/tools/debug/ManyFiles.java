/*
 * Copies one file into a fresh output directory many times, as a debug tool. The arguments are the
 * input path, the output directory and the loop count. main reads the whole input into a byte
 * array and recreates the output directory. It then passes the array to writeCopiesWithStream,
 * which creates one randomly named copy per loop.
 */
package milerix.tools.debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ManyFiles {

    public static void main(String[] args) throws IOException {
        FileSystem fs;
        fs = FileSystem.get(new Configuration());
        String input = args[0];
        String output = args[1];
        int loop = Integer.parseInt(args[2]);

        Path inPath = new Path(input);
        // The length is cast to int, so the input must be smaller than Integer.MAX_VALUE bytes to
        // fit in one array.
        int length = (int) fs.getFileStatus(inPath).getLen();
        byte[] bArray = new byte[length];

        Path outDir = new Path(output);
        // The recursive delete removes copies left by earlier runs, so the directory holds only
        // this run's files.
        if(fs.exists(outDir)){
            fs.delete(outDir,true);
        }
        fs.mkdirs(outDir);
        try (InputStream is = fs.open(inPath)) {
            IOUtils.read(is,bArray);
        }
        writeCopiesWithStream(loop,output,bArray,fs);
    }

    //writes using IOUtils.write
    private static void writeCopiesWithIOUtils(int loop, String output, byte[] bArray, FileSystem fs) throws IOException {
        for (int i = 0; i < loop; i++) {
            String out = output + "/" + UUID.randomUUID();
            System.out.println("writing to " + out + " loop:" + i);
            OutputStream os = fs.create(new Path(out));
            IOUtils.write(bArray, os);
            os.close();
        }
    }


    //writes using write(byte[]) method of outputstream
    private static void writeCopiesWithStream(int loop, String output, byte[] bArray, FileSystem fs) throws IOException {
        for (int i = 0; i < loop; i++) {
            // Each copy gets a random UUID name, so with loop 3 the directory ends up with three
            // separate files.
            String out = output + "/" + UUID.randomUUID();
            System.out.println("writing to " + out + " loop:" + i);
            OutputStream os = fs.create(new Path(out));
            os.write(bArray);
            os.close();
        }
    }

}
