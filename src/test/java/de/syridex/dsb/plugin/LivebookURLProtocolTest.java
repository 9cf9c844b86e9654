package de.syridex.dsb.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivebookURLProtocolTest {

    @Test
    public void encodeReversesThePathAndReplacesItsCharacters() {
        // prefix "hA"; reversed: '1' and '.' kept, c -> m, '/' -> "pU", b -> P, A -> B
        assertEquals("hA/1/./mpU/P/B", LivebookURLProtocol.encode("Ab/c.1"));
    }

    @Test
    public void mimeTypeFollowsTheExtension() {
        assertEquals("audio/3gpp", LivebookURLProtocol.getMimeTypeFromPath("audio/Track.3GA"));
        assertEquals("text/javascript", LivebookURLProtocol.getMimeTypeFromPath("js/app.js"));
        // without a dot the whole name is taken as the extension
        assertEquals("application/pdf", LivebookURLProtocol.getMimeTypeFromPath("pdf"));
    }
}
