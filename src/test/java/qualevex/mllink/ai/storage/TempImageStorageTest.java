/*
 * Unit tests of TempImageStorage on a JUnit temporary folder. init creates the temp, result and
 * upload subfolders, and resolveExisting maps an image id to id.png inside them. An id that would
 * leave those folders is refused as 404 IMAGE_NOT_FOUND.
 */
package qualevex.mllink.ai.storage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import qualevex.mllink.ai.common.ApiException;
import qualevex.mllink.ai.common.ExceptionCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;

class TempImageStorageTest
{
    @TempDir
    Path root;

    @Test
    void resolvesUploadThenResultThenTemp() throws Exception
    {
        TempImageStorage storage = new TempImageStorage(root.toString(), 24);
        storage.init();
        // Files are added in the order temp, result, upload, and each new file must win. After
        // temp, temp resolves; after result, result wins over temp; after upload, upload wins. The
        // lookup order is therefore upload, then result, then temp.
        for (String dir : new String[] {"temp", "result", "upload"})
        {
            Files.write(root.resolve(dir).resolve("IMG_a.png"), dir.getBytes());
            assertThat(storage.resolveExisting("IMG_a")).isEqualTo(root.resolve(dir).resolve("IMG_a.png"));
        }
    }

    @Test
    void refusesAnImageIdThatLeavesItsFolder() throws Exception
    {
        TempImageStorage storage = new TempImageStorage(root.toString(), 24);
        storage.init();
        // A real x.png sits one level above the subfolders, so refusing ../x shows that the id is
        // rejected even though a matching file exists.
        Files.write(root.resolve("x.png"), new byte[] {1});

        // The answer is the same 404 IMAGE_NOT_FOUND as for any missing image.
        assertThatThrownBy(() -> storage.resolveExisting("../x"))
            .isInstanceOfSatisfying(ApiException.class, e ->
            {
                assertThat(e.getCode()).isEqualTo(ExceptionCode.IMAGE_NOT_FOUND);
                assertThat(e.getStatus()).isEqualTo(HttpStatus.NOT_FOUND);
            });
    }
}
