package xyz.vellatia.tveasy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service's JSON as plain objects. JSON keys are the field names; a missing field becomes false,
 * 0, "" or an empty list, so callers never see null inside a parsed object.
 */
final class Models {
  private Models() {}

  static final class AppUpdate {
    final boolean available;
    final boolean required;
    final int latestVersionCode;
    final String latestVersionName;
    final String releaseNotes;
    final String apkUrl;
    final String sha256;

    private AppUpdate(JSONObject json) {
      available = json.optBoolean("available");
      required = json.optBoolean("required");
      latestVersionCode = json.optInt("latestVersionCode");
      latestVersionName = json.optString("latestVersionName");
      releaseNotes = json.optString("releaseNotes");
      apkUrl = json.optString("apkUrl");
      sha256 = json.optString("sha256");
    }
  }

  static final class Group {
    final long id;
    final String name;
    final List<Channel> channels;

    private Group(JSONObject json) {
      id = json.optLong("id");
      name = json.optString("name");
      List<Channel> items = new ArrayList<>();
      JSONArray array = json.optJSONArray("channels");
      for (int index = 0; array != null && index < array.length(); index++) {
        JSONObject item = array.optJSONObject(index);
        if (item != null) items.add(new Channel(item));
      }
      channels = Collections.unmodifiableList(items);
    }
  }

  static final class Channel {
    final long id;
    final String name;
    /** "hls", "flv" or another type, which the player then detects itself. */
    final String type;
    final List<String> sources;
    /** May be shorter than sources: a source without an id is played but not reported. */
    final List<Long> sourceIds;

    private Channel(JSONObject json) {
      id = json.optLong("id");
      name = json.optString("name");
      type = json.optString("type");
      List<String> urls = new ArrayList<>();
      JSONArray sourceArray = json.optJSONArray("sources");
      for (int index = 0; sourceArray != null && index < sourceArray.length(); index++) {
        urls.add(sourceArray.optString(index));
      }
      List<Long> ids = new ArrayList<>();
      JSONArray idArray = json.optJSONArray("sourceIds");
      for (int index = 0; idArray != null && index < idArray.length(); index++) {
        ids.add(idArray.optLong(index));
      }
      sources = Collections.unmodifiableList(urls);
      sourceIds = Collections.unmodifiableList(ids);
    }
  }

  static AppUpdate parseUpdate(JSONObject json) {
    return json == null ? null : new AppUpdate(json);
  }

  static List<Group> parseGroups(JSONArray json) {
    List<Group> groups = new ArrayList<>();
    for (int index = 0; json != null && index < json.length(); index++) {
      JSONObject item = json.optJSONObject(index);
      if (item != null) groups.add(new Group(item));
    }
    return groups;
  }
}
