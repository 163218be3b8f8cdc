/*
 * Holds a tree of plain public-field configuration holders. The root has one Configs object, which
 * has one field per settings group. Each group carries a version, often a key, and lists of named
 * entries whose items hold targeting strings such as model, outModel, platform, solution and sdk
 * beside group-specific values. Nothing here parses, validates or matches; the classes only hold
 * data, and every nested class is static so it can be created without an outer instance. Numeric
 * fields with initializers start at those values and keep them until something assigns the field.
 * The only behavior is the equals method on display-config items.
 */
package com.vivo.garlavex.modules.namelist;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.Objects;

@Keep
public class NameList {
    /**
     * Single entry point into the data; it is null until assigned, so readers must check it before
     * descending.
     */
    public Configs configs;
    /**
     * Groups every settings section; each field is null until set, so an absent section appears as
     * null rather than as an empty object.
     */
    @Keep

    public static class Configs {
        public AppFpsSettings appFpsSettings;
        public CgrpSettings cgrpSettings;
        public ExceptCheckSettings exceptCheckSettings;
        /**
         * Unlike most siblings, this field's name starts with an uppercase letter and equals its
         * type's name, so code that addresses fields by name must use this exact spelling.
         */
        public GyroSettings GyroSettings;
        public MelteLioInterSettings MelteLioInterSettings;
        public FrameAwareSettings frameAwareSettings;
        public GameSdkInfoShareSettings GameSdkInfoShareSettings;
        public LocalSettings localSettings;
        public PromotionNameSettings PromotionNameSettings;
        public PromotionSettings promotionSettings;
        public ProxyBrSettings proxyBrSettings;
        public RefreshRateAdjuster refreshRateAdjuster;
        public ScreenRecordFpsSettings screenRecordFpsSettings;
        public TempFpsSettings TempFpsSettings;
        public ThermalSettings thermalSettings;
        public DisplayConfigBits displayConfigBits;
        public VspaSettings vspaSettings;
        /**
         * Apps are grouped under titled lists; key and flags sit at group level while each item
         * carries its own frame-rate and display values.
         */
        @Keep

        public static class AppFpsSettings {
            public String key;
            public String flags;
            public int version;
            public ArrayList<List> list;

            @Keep
            public static class List {
                public String title;//List title 分类标题
                public ArrayList<Item> item;//分类应用列表

                @Keep
                public static class Item {
                    public String model;//目标机型
                    public String outModel;//排除机型
                    public String platform;//目标平台
                    /**
                     * display, touchMinFps and touchMaxFps share this -1 starting value, while
                     * reqPriority, brightness and sdk start at 0 and both booleans start at false.
                     */
                    public int reqFps = -1;// 期望帧率，默认为-1
                    public String mode;
                    public String gray;//黑白屏相关配置
                    public int display = -1;// 目标屏幕id
                    public int reqPriority = 0;// 优先级
                    public int touchMinFps = -1;
                    public int touchMaxFps = -1;
                    public boolean dfps = false;
                    public boolean usePrivateFps = false;
                    public int brightness = 0;
                    public String overseas;
                    public String resolution;
                    public String configBits;
                    public String solution;
                    public String flags;
                    public int sdk = 0;
                }
            }
        }

        /**
         * Combines a shared Common block with named lists; Common items carry a type string that
         * List items lack, so the two item classes are not interchangeable.
         */
        @Keep
        public static class CgrpSettings {
            public String key;
            public int version;
            public Common common;
            public ArrayList<List> list;
            @Keep

            public static class Common {
                public ArrayList<Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String model;
                    public String outModel;
                    public String type;
                    public String value;
                    public String platform;
                    public String solution;
                    public int sdk = 0;
                }
            }
            @Keep

            public static class List {
                public String name;
                public ArrayList<Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String model;
                    public String outModel;
                    public String value;
                    public String platform;
                    public String solution;
                    public int sdk = 0;
                }
            }
        }

        /**
         * Unlike its siblings, Common here holds a single Item rather than a list, and that item's
         * value is an int rather than a string.
         */
        @Keep
        public static class ExceptCheckSettings {
            public String key;
            public int version;
            public Common common;
            @Keep

            public static class Common {
                public Item item;
                @Keep

                public static class Item {
                    public String name;
                    public String threadName;
                    public String beginScene;
                    public String endScene;
                    public String platform;
                    public String model;
                    public String outModel;
                    public int value;
                    public String solution;
                    public int sdk = 0;
                }
            }
        }

        /**
         * Has no key field, and its items carry no outModel, solution or sdk, so only name, value,
         * platform and model exist for each entry.
         */
        @Keep
        public static class MelteLioInterSettings {
            public int version;
            public ArrayList<MelteLioInterSettings.List> list;
            @Keep

            public static class List {
                public String name;
                public ArrayList<MelteLioInterSettings.List.Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String value;
                    public String platform;
                    public String model;
                }
            }
        }

        /**
         * Items sit directly under the group without an intermediate named list; quality, fps and
         * threadId have no initializers, so they start at 0.
         */
        @Keep
        public static class FrameAwareSettings {
            public String key;
            public int version;
            public ArrayList<FrameAwareSettings.Item> item;
            @Keep

            public static class Item {
                public String pkgname;
                public String threadname;
                public int quality;
                public int fps;
                public int threadId;
                public String platform;
                public String model;
                public String solution;
                public String outModel;
                public int sdk = 0;
            }
        }

        /**
         * Has no key; each item stores carekeys and apps as single strings, so several keys or
         * apps, if given, stay packed in one string.
         */
        @Keep
        public static class GameSdkInfoShareSettings {
            public int version;
            public ArrayList<GameSdkInfoShareSettings.List> list;
            @Keep

            public static class List {
                public String name;
                public ArrayList<GameSdkInfoShareSettings.List.Item> item;
                @Keep

                public static class Item {
                    public String carekeys;
                    public String apps;
                    public String platform;
                    public String model;
                }
            }
        }

        /**
         * Items hold only apps, model and outModel, with no platform or sdk, so an item can only
         * be told apart by model and outModel.
         */
        @Keep
        public static class GyroSettings {
            public int version;
            public ArrayList<GyroSettings.List> list;
            @Keep

            public static class List {
                public String name;
                public ArrayList<GyroSettings.List.Item> item;
                @Keep

                public static class Item {
                    public String apps;
                    public String model;
                    public String outModel;
                }
            }
        }
        /**
         * Items may carry both a string value and an int array; intArray is null unless assigned,
         * and appFps starts at -1 like reqFps in AppFpsSettings.
         */
        @Keep

        public static class LocalSettings {
            public int version;
            public ArrayList<List> list;
            @Keep

            public static class List {
                public String name;
                public ArrayList<Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String model;
                    public String outModel;
                    public String platform;
                    public int[] intArray;
                    public String value;
                    public String solution;
                    public int sdk = 0;
                    public int appFps = -1; // 期望帧率，默认为-1
                }
            }
        }

        /**
         * Three levels deep: entries by name, then lists by mode, then items; this is the only
         * group whose items define equals.
         */
        @Keep
        public static class DisplayConfigBits {
            public String key;
            public int version;
            public ArrayList<DisplayConfigBits.Entry> entry;
            @Keep

            public static class Entry {
                public String name;
                public ArrayList<DisplayConfigBits.Entry.List> list;
                @Keep

                public static class List {
                    public String mode;
                    public ArrayList<DisplayConfigBits.Entry.List.Item> item;
                    @Keep

                    public static class Item {
                        public String configBits;
                        public String platform;
                        public String model;
                        public String outModel;
                        public String solution;
                        public int fps = -1; // 期望帧率，默认为-1
                        public int display = -1; // 目标屏幕id
                        /**
                         * gray is an int here and starts at -1, while AppFpsSettings items keep
                         * gray as a string.
                         */
                        public int gray = -1;
                        public String flags;
                        public int sdk = 0;

                        /**
                         * Two items are equal when fps, display, gray, flags and configBits match;
                         * platform, model, outModel, solution and sdk are ignored, so items that
                         * differ only in targeting compare equal. Objects.equals treats two null
                         * strings as equal. For example, an item with fps 60, display 0, gray -1
                         * and null flags and configBits equals any other item with those same five
                         * values, whatever its model.
                         */
                        @Override
                        public boolean equals(Object o) {
                            if (this == o) return true;
                            NameList.Configs.DisplayConfigBits.Entry.List.Item item = (NameList.Configs.DisplayConfigBits.Entry.List.Item) o;
                            return fps == item.fps && display == item.display && gray == item.gray && Objects.equals(flags, item.flags) && Objects.equals(configBits, item.configBits);
                        }
                    }
                }
            }
        }

        /**
         * Items mix int fields that start at 0 (inputExpired, fixedRate, priority, sdk) or at -1
         * (display) with string fields for range, scroll and fling timing, which stay null until
         * set.
         */
        @Keep
        public static class PromotionSettings {
            public String key;
            public int version;
            public ArrayList<PromotionSettings.List> list;
            @Keep

            public static class List {
                public String title;
                public ArrayList<PromotionSettings.List.Item> item;
                @Keep

                public static class Item {
                    public String model;
                    public String outModel;
                    public String dirty;
                    public String solution;
                    public int display = -1;
                    public String range;
                    public int inputExpired = 0;
                    public String flingExpired;    // fling过期时长
                    public int fixedRate = 0; // 是否固定帧率
                    public int priority = 0;
                    public String eyeLimited;
                    public String mode;
                    public String slideMode;
                    public String scroll;
                    public String platform;
                    public String fling;
                    public int sdk = 0;
                    public String flags;
                }
            }
        }

        /**
         * Same shape as LocalSettings without intArray and appFps: a version, named lists, and
         * items of name and value with targeting strings.
         */
        @Keep
        public static class PromotionNameSettings {
            public int version;
            public ArrayList<List> list;
            @Keep

            public static class List {
                public String name;
                public ArrayList<Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String platform;
                    public String model;
                    public String outModel;
                    public String solution;
                    public String value;
                    public int sdk = 0;
                }
            }

        }

        /**
         * Mirrors CgrpSettings field for field: Common items carry a type while List items do not,
         * and both sit beside key and version.
         */
        @Keep
        public static class ProxyBrSettings {
            public String key;
            public int version;
            public Common common;
            public ArrayList<List> list;
            @Keep

            public static class Common {
                public ArrayList<Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String type;
                    public String value;
                    public String model;
                    public String outModel;
                    public String platform;
                    public String solution;
                    public int sdk = 0;
                }
            }
            @Keep

            public static class List {
                public String name;
                public ArrayList<Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String value;
                    public String model;
                    public String outModel;
                    public String platform;
                    public String solution;
                    public int sdk = 0;
                }
            }
        }

        /**
         * Has a Common block and a Scene block, each holding an item list; Scene items replace
         * value with an enable flag and a reason string.
         */
        @Keep
        public static class RefreshRateAdjuster {
            public String key;
            public int version;
            public Common common;
            public Scene scene;
            @Keep

            public static class Common {
                public ArrayList<Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String value;
                    public String model;
                    public String outModel;
                    public String platform;
                    public String solution;
                    public int sdk = 0;
                }
            }
            @Keep

            public static class Scene {
                public ArrayList<Item> item;
                @Keep

                public static class Item {
                    public String name;
                    /**
                     * Both fields are initialized, so a scene item with neither value set reads as
                     * enabled, and its disableReasons is a non-null string.
                     */
                    public boolean enable = true; // 是否开启调帧
                    public String disableReasons = ""; // 关闭的原因
                    public String model;
                    public String outModel;
                    public String platform;
                    public String solution;
                    public int sdk = 0;
                }
            }
        }

        /**
         * Items sit directly under the group; mode and reqFps are ints without initializers, so
         * they start at 0, unlike the -1 start of reqFps in AppFpsSettings.
         */
        @Keep
        public static class ScreenRecordFpsSettings {
            public String key;
            public String flags;
            public int version;
            public ArrayList<Item> item;
            @Keep

            public static class Item {
                public String model;
                public String outModel;
                public String platform;
                public int mode;
                public int reqFps;
                public int sdk = 0;
                public String solution;
            }
        }

        /**
         * Three levels deep: entries carry a name and an int source, lists carry an appFps string,
         * and items carry the temperature and frame-rate fields.
         */
        @Keep
        public static class ThermalSettings {
            public int version;
            public ArrayList<ThermalSettings.Entry> entry;
            @Keep

            public static class Entry {
                public String name;
                public int source;
                public ArrayList<ThermalSettings.Entry.List> list;
                @Keep

                public static class List {
                    public String appFps;
                    public ArrayList<ThermalSettings.Entry.List.Item> item;
                    @Keep

                    public static class Item {
                        public String platform;
                        public String model;
                        public String outModel;
                        public String solution;
                        public int reqFps;
                        public int temp;
                        public int delta;
                        public String flags;
                        public int sdk = 0;
                        /**
                         * mode, tempRange and reqFpsRange start as "*" and frameReduceMode starts
                         * as "normal"; displayId, qualityMode, network and overLoad start at -1
                         * and deltaFps at 1, while reqFps, temp and delta have no initializer and
                         * start at 0.
                         */
                        public String mode = "*";
                        public int displayId = -1;
                        public int qualityMode = -1;
                        public int network = -1;
                        public int overLoad = -1;
                        public String frameReduceMode = "normal";
                        public String tempRange = "*";
                        public String reqFpsRange = "*";
                        public int deltaFps = 1;
                    }
                }
            }

        }

        /**
         * model, name, fps and threshold live on the list rather than on the item; each item only
         * pairs an int temp with an fpsRange string.
         */
        @Keep
        public static class TempFpsSettings {
            public int version;
            public ArrayList<TempFpsSettings.List> list;
            @Keep

            public static class List {
                public String model;
                public String name;
                public String fps;
                public int threshold;
                public ArrayList<TempFpsSettings.List.Item> item;
                @Keep

                public static class Item {
                    public int temp;
                    public String fpsRange;
                }
            }
        }

        /**
         * Items add a drawRtMode string beside the usual name, value and targeting fields.
         */
        @Keep
        public static class VspaSettings {
            public String key;
            public int version;
            public ArrayList<VspaSettings.List> list;
            @Keep

            public static class List {
                public String name;
                public ArrayList<VspaSettings.List.Item> item;
                @Keep

                public static class Item {
                    public String name;
                    public String value;
                    public String model;
                    public String drawRtMode;
                    public String platform;
                    public String outModel;
                    public int sdk = 0;
                    public String solution;
                }
            }
        }

    }

}
