package test.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vivo.garlavex.gamesdk.config.GameSceneBean.Performance.Model.Scene;
import com.vivo.garlavex.gamesdk.config.SceneConfigParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Job 8 of the platform layer: an XML config mapped onto its bean by XmlToObject. */
@RunWith(RobolectricTestRunner.class)
public class XmlToObjectTest {

    @Test
    public void sceneConfigXmlMapsOntoItsBean() throws Exception {
        ArrayList<Scene> scenes;
        try (InputStream in = getClass().getResourceAsStream("/core/scene_config.xml")) {
            scenes = SceneConfigParser.parseSceneConfig(in);
        }
        // Only the model named like this device applies; its "a|b" package entry splits in two.
        assertEquals(2, scenes.size());
        assertEquals("com.test.xml.one", scenes.get(0).packageName);
        assertEquals("com.test.xml.two", scenes.get(1).packageName);
        Scene scene = scenes.get(1);
        assertTrue(scene.isGame);
        assertEquals(3, scene.flag);
        // A lone <subscene> still fills the list, and the mapped int-array attribute is parsed.
        assertEquals(1, scene.subscene.size());
        assertEquals("fight", scene.subscene.get(0).sceneName);
        assertArrayEquals(new int[] {1, 2, 3}, scene.subscene.get(0).perfConfig);
        assertEquals(41.5, scene.subscene.get(0).temp, 0.0);
    }

    @Test
    public void malformedXmlGivesNoConfig() {
        assertNull(SceneConfigParser.parseSceneConfig(
                new ByteArrayInputStream("<gwcontrol><model>".getBytes(StandardCharsets.UTF_8))));
    }
}
