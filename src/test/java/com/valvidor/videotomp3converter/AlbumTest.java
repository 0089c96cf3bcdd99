/*
 * Checks that an Album survives Java serialization whole. Every field is set through its setter,
 * the object is written to an in-memory byte stream and read back as a new object, and each getter
 * of the copy must equal the original's.
 */
package com.valvidor.videotomp3converter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class AlbumTest {

    @Test
    public void albumIsWrittenAndReadBackWhole() throws Exception {
        Album album = new Album();
        album.setAlbumName("Holiday");
        album.setBitMap(new File("/sdcard/thumbs/holiday.png"));
        // Arrays.asList alone gives a fixed-size list backed by the array, which is not a
        // java.util.ArrayList; the copy turns it into a real ArrayList.
        album.setVideopathList(new ArrayList<>(Arrays.asList("/sdcard/DCIM/a.mp4", "/sdcard/DCIM/b.mp4")));
        album.setVideo_name_list(new ArrayList<>(Arrays.asList("a.mp4", "b.mp4")));
        album.setVideo_name_only_list(new ArrayList<>(Arrays.asList("a", "b")));
        album.setVideo_size_list(new ArrayList<>(Arrays.asList("4KB", "2MB")));
        album.setVideo_dur_list(new ArrayList<>(Arrays.asList("00:00:05", "00:01:05")));
        album.setVideo_duration1_list(new ArrayList<>(Arrays.asList(5000, 65000)));
        album.setVideo_id_list(new ArrayList<>(Arrays.asList(7, 9)));
        album.setVideo_bitmap_list(new ArrayList<>(Arrays.asList(new File("/t/a.png"), new File("/t/b.png"))));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(album);
        // Closing flushes the object stream's buffer, so toByteArray below holds the whole written
        // object.
        out.close();
        Album read = (Album) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("Holiday", read.getAlbumName());
        // File.equals compares abstract path names only, so this passes with no such file on disk.
        assertEquals(album.getBitMap(), read.getBitMap());
        // List equality checks each element in order, so a reordered copy fails as well as a
        // changed one.
        assertEquals(album.getVideopathList(), read.getVideopathList());
        assertEquals(album.getVideo_name_list(), read.getVideo_name_list());
        assertEquals(album.getVideo_name_only_list(), read.getVideo_name_only_list());
        assertEquals(album.getVideo_size_list(), read.getVideo_size_list());
        assertEquals(album.getVideo_dur_list(), read.getVideo_dur_list());
        // Boxed Integers compare by value, so 5000 and 65000 must come back as the same numbers,
        // not the same objects.
        assertEquals(album.getVideo_duration1_list(), read.getVideo_duration1_list());
        assertEquals(album.getVideo_id_list(), read.getVideo_id_list());
        assertEquals(album.getVideo_bitmap_list(), read.getVideo_bitmap_list());
    }
}
