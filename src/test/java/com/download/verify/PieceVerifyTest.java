/*
 * Builds TR files from the served bytes to drive piece-by-piece checking of an OKHttpPiece
 * download. The tr helper hashes the file in 1048576-byte pieces and wraps the md5 and the joined
 * hashes in a bencoded dictionary. The first test serves that TR through the TR template and
 * expects every piece to be verified. The second saves a TR with piece 3 corrupted straight into
 * the task. It expects the download to stop with that piece rolled back. pieceTask gives both
 * tests the same task setup.
 */
package com.download.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.download.DownloadConfigKey;
import com.download.DownloadImplType;
import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.EngineFixture;
import com.download.verify.tr.TrInfo;
import com.download.verify.tr.TrInfoParser;
import com.framework.config.ConfigHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A download of more than 10 MB with a TR id is checked piece by piece against its TR file. */
@RunWith(RobolectricTestRunner.class)
public class PieceVerifyTest {

    private static final int PIECE = 1048576;

    @Rule
    public EngineFixture engine = new EngineFixture();

    @Test
    public void piecesAreVerifiedAgainstTheServedTrFile() throws Exception {
        // 11 × 1048576 + 12345 bytes makes 11 full pieces and a short 12th, so 12 hashes are
        // expected.
        File served = engine.serve("game.apk", 11 * PIECE + 12345);
        try (FileOutputStream out = new FileOutputStream(new File(engine.served, "tr-42.tr"))) {
            // The server holds the output of TrFileVerifier.decrypt applied to the plain TR; the
            // download is expected to turn it back into usable hashes.
            out.write(TrFileVerifier.decrypt(tr(served, -1)));
        }
        ConfigHelper.setValue(DownloadConfigKey.DOWNLOAD_TR_TEMPLATE, engine.server.url() + "/files/tr-%s.tr");
        DownloadTask task = pieceTask(served);

        DownloadManager.getInstance().addDownloadTask(task);

        engine.awaitStatus(task, 4, 30000);
        assertEquals(EngineFixture.md5(served), EngineFixture.md5(new File(task.getFileName())));
        assertTrue(task.getExtra("download.tr.success", false));
        // One hash per piece: 11 full pieces plus the 12345-byte tail.
        assertEquals(12, ((JSONArray) task.getExtra("download.tr.all.piece.sha.value")).length());
        JSONObject piece = ((JSONArray) task.getExtra("download.tasks.key")).getJSONObject(0);
        // pieceVerifyOffset reaching endPieceOffset shows that every piece of the first sub-task
        // was checked.
        assertEquals(piece.getInt("endPieceOffset"), piece.getInt("pieceVerifyOffset"));
    }

    @Test
    public void aWrongPieceIsRolledBackAndStopsTheTask() throws Exception {
        File served = engine.serve("game.apk", 11 * PIECE + 12345);
        DownloadTask task = pieceTask(served);
        byte[] tr = tr(served, 3);
        TrInfo info = TrInfoParser.parse(tr);
        // No TR is served in this test; the task starts with this saved TR, which has a wrong hash
        // for piece 3, and is flagged as successful.
        TrFileVerifier.saveTr(task, TrDownloadType.Pieces, tr, info.getPiecesBlob());
        task.putExtra("download.tr.success", true);

        DownloadManager.getInstance().addDownloadTask(task);

        // Waits for status 7 rather than 4, the state the task is expected to end in after a piece
        // fails.
        engine.awaitStatus(task, 7, 30000);
        JSONObject piece = ((JSONArray) task.getExtra("download.tasks.key")).getJSONObject(0);
        assertEquals(3, piece.getInt("pieceVerifyOffset"));
        // 2 × 1048576 = 2097152 is where piece 3 (counted from 1) starts, so the written position
        // is rolled back to the start of the bad piece.
        assertEquals(2L * PIECE, piece.getLong("position"));
        assertEquals(1, piece.getInt("pieceVerifyErrorCount"));
        // Cutting 30 bytes removes the two closing e's and 28 bytes of hashes, so the declared
        // pieces length no longer fits and parsing is expected to throw an Error.
        assertThrows(Error.class, () -> TrInfoParser.parse(Arrays.copyOf(tr, tr.length - 30)));
    }

    private DownloadTask pieceTask(File served) throws Exception {
        DownloadTask task = engine.task("com.example.game", served);
        task.setTotalBytes(served.length());
        task.setDownloadImplType(DownloadImplType.OKHttpPiece);
        // The TR id 42 fills the template's %s, which is why the first test serves tr-42.tr.
        task.putExtra("download.tr.id", "42");
        return task;
    }

    /** A TR file (bencoded, not yet encrypted) of the file's md5 and piece hashes; badPiece (1-based) gets a wrong hash. */
    private static byte[] tr(File file, int badPiece) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // n counts pieces from 1 so it can be compared with badPiece; -1 never matches, so every
        // hash stays correct.
        for (int start = 0, n = 1; start < data.length; start += PIECE, n++) {
            // Math.min cuts the last piece at the end of the file.
            byte[] sha = TrFileVerifier.sha(Arrays.copyOfRange(data, start, Math.min(data.length, start + PIECE)));
            // Bumping one byte is enough to make the stored hash differ from the real one.
            if (n == badPiece) sha[0]++;
            pieces.write(sha);
        }
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        // Bencoded strings carry their byte length: 4:info, 6:md5sum, 32 hex characters of md5,
        // and the pieces string prefixed with pieces.size().
        tr.write(("d4:infod6:md5sum32:" + EngineFixture.md5(file) + "6:pieces" + pieces.size() + ":").getBytes(StandardCharsets.US_ASCII));
        pieces.writeTo(tr);
        // The two e's close the info dictionary and then the outer one.
        tr.write("ee".getBytes(StandardCharsets.US_ASCII));
        return tr.toByteArray();
    }
}
