/*
 * Compiles classes from Java source snippets in a javassist ClassPool and writes the classes given
 * to each jar. jar then swaps in a fresh pool, so a later helper can define a class name again
 * with different members. Each network helper fixes class names, field and parameter types, and
 * member counts. Its returned string is taken by AppBuild.build and resolve.
 */
package com.fyber.fairbid.plugin

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtNewConstructor
import javassist.CtNewMethod
import javassist.Modifier

/**
 * Makes, in [dir], small ad network SDK jars whose classes have the shapes that each network's
 * rules look for, and gives each back as a dependency, "group:name:version=path".
 */
class SdkJars(private val dir: File) {
    /**
     * true adds the system class path. Superclasses and interfaces named through pool lookups must
     * be found there.
     */
    private var pool = ClassPool(true)

    /** A class, or an interface, with the given members: Java source of fields, methods, constructors. */
    fun type(name: String, vararg members: String, superclass: String? = null, isInterface: Boolean = false): CtClass =
        (if (isInterface) pool.makeInterface(name) else pool.makeClass(name)).apply { define(superclass, members.toList()) }

    private fun CtClass.define(superclass: String?, members: List<String>) {
        // The superclass is set before any member is compiled, so member source resolves against
        // the right hierarchy.
        superclass?.let { setSuperclass(pool[it]) }
        members.forEach {
            when {
                // For a class Foo, "public Foo(int x) {}" is a constructor. Any other snippet with
                // "(" is a method, so a field snippet must hold no "(".
                it.startsWith("public $simpleName(") -> addConstructor(CtNewConstructor.make(it, this))
                "(" in it -> addMethod(CtNewMethod.make(it, this))
                else -> addField(CtField.make(it, this))
            }
        }
        // A public no-arg constructor is added only when none was given; interfaces never get one.
        if (!isInterface && declaredConstructors.isEmpty()) addConstructor(CtNewConstructor.defaultConstructor(this))
    }

    fun jar(coordinates: String, vararg classes: CtClass): String {
        val (_, name, version) = coordinates.split(":")
        val file = File(dir, "$name-$version.jar")
        // Given a Manifest, JarOutputStream first writes a META-INF manifest entry. The pipeline
        // test expects the plugin's output jar to have none.
        JarOutputStream(file.outputStream(), Manifest()).use { jar ->
            classes.forEach {
                jar.putNextEntry(JarEntry(it.name.replace('.', '/') + ".class"))
                // Only the classes passed in are written, so nested classes must be listed too.
                jar.write(it.toBytecode())
            }
        }
        // toBytecode freezes each class, and making a class again under a frozen name would throw
        // in the old pool. A fresh pool lets the same name be defined for another jar.
        pool = ClassPool(true)
        return "$coordinates=$file"
    }

    /**
     * The default class is made at call time, in the pool current at that moment.
     */
    fun vungle(version: String = "7.1.0", vararg classes: CtClass = arrayOf(vungleWebClient())) =
        jar("com.vungle:vungle-ads:$version", *classes)

    /**
     * more appends extra members, such as a method the pipeline test later searches for.
     */
    fun vungleWebClient(vararg more: String) = type(
        "com.vungle.ads.internal.ui.VungleWebClient",
        "private Object advertisement;",
        "private String placement;",
        "public void onPageFinished(android.webkit.WebView view, String url) {}",
        *more,
        superclass = "android.webkit.WebViewClient",
    )

    /**
     * value() returning 1 sets this class apart from a class of the same name whose other()
     * returns 2.
     */
    fun unrelatedClass(name: String = "com.example.Unrelated") = type(name, "public int value() { return 1; }")

    fun unityAds(className: String = "com.unity3d.services.core.webview.WebViewApp", native: Boolean = false): String {
        // This class has one method, sendEvent, taking two Enums and an Object array.
        val webViewApp = type(className, "public boolean sendEvent(Enum category, Enum event, Object[] params) { return true; }")
        if (native) {
            webViewApp.getDeclaredMethod("sendEvent").apply {
                // Dropping the code attribute and setting NATIVE leaves a legal method with no
                // body to insert into.
                methodInfo.removeCodeAttribute()
                modifiers = modifiers or Modifier.NATIVE
            }
        }
        return jar("com.unity3d.ads:unity-ads:4.9.2", webViewApp)
    }

    /**
     * bidVersion defaults to rewardVersion; passing a different one gives two versions within one
     * network.
     */
    fun mintegral(rewardVersion: String = "16.5.11", bidVersion: String = rewardVersion): List<String> {
        val campaign = type("com.mbridge.msdk.foundation.entity.CampaignEx")
        val activity = type(
            "com.mbridge.msdk.reward.player.MBRewardVideoActivity",
            "private com.mbridge.msdk.foundation.entity.CampaignEx campaign;",
            superclass = "android.app.Activity",
        )
        // The first jar holds the two classes made above. Its call resets the pool before the
        // second jar's class is made.
        return listOf(
            jar("com.mbridge.msdk.oversea:reward:$rewardVersion", campaign, activity),
            jar("com.mbridge.msdk.oversea:mbbid:$bidVersion", unrelatedClass("com.mbridge.msdk.mbbid.out.BidManager")),
        )
    }

    fun appLovin(): String {
        val ad = type("com.applovin.sdk.AppLovinAd", isInterface = true)
        val listener = type("com.applovin.sdk.AppLovinAdDisplayListener", isInterface = true)
        val adImpl = type("com.applovin.impl.sdk.ad.AppLovinAdImpl", "public String getRawFullResponse() { return null; }")
        // The implementation class implements the ad interface so it can be passed where that
        // interface is expected.
        adImpl.addInterface(ad)
        // The dispatcher has two boolean fields, one static a taking a listener and an ad, and 49
        // filler methods named m0 to m48, which makes 50 methods in all.
        val dispatcher = type(
            "com.applovin.impl.sdk.utils.n",
            "private boolean a;",
            "private boolean b;",
            "public static void a(com.applovin.sdk.AppLovinAdDisplayListener listener, com.applovin.sdk.AppLovinAd ad) {}",
            *Array(49) { "public void m$it() {}" },
        )
        return jar("com.applovin:applovin-sdk:11.11.3", ad, listener, adImpl, dispatcher)
    }

    fun ironSource(): String {
        val controller = type("com.ironsource.sdk.controller.WebController", "public android.webkit.WebView webView;")
        // The interface is looked up from the system class path and added to the controller.
        controller.addInterface(pool["android.webkit.DownloadListener"])
        // makeNestedClass with true makes a static nested class named WebController$ViewClient,
        // which extends WebViewClient once defined.
        val viewClient = controller.makeNestedClass("ViewClient", true).apply {
            define("android.webkit.WebViewClient", listOf("public void onPageFinished(android.webkit.WebView view, String url) {}"))
        }
        val jsInterface = controller.makeNestedClass("JSInterface", true).apply {
            // No superclass is given; the field refers back to the outer controller type.
            define(null, listOf(
                "public com.ironsource.sdk.controller.WebController controller;",
                "public void onShowInterstitialSuccess(String value) {}",
            ))
        }
        val messageHandler = type("com.ironsource.sdk.controller.MessageHandler", "public void messageHandler(String message, String value) {}")
        return jar("com.ironsource.sdk:mediationsdk:7.5.1", controller, viewClient, jsInterface, messageHandler)
    }

    fun chartboost(): String {
        val impl = "com.chartboost.sdk.impl"
        val ad = type("com.chartboost.sdk.ads.Ad", "public abstract void show();", isInterface = true)
        val callback = type("com.chartboost.sdk.callbacks.AdCallback", isInterface = true)
        val mediation = type("com.chartboost.sdk.Mediation")
        val (a1, b1, c1) = listOf("a1", "b1", "c1").map { type("$impl.$it") }
        // The default separator gives "String s0, String s1, …, String s13".
        val strings = (0 until 14).joinToString { "String s$it" }
        val ints = (0 until 8).joinToString { "int i$it" }
        // v's constructor takes 14 Strings, two Maps, an a1 and 8 ints, which is 25 parameters.
        val adUnit = type("$impl.v", "public v($strings, java.util.Map m0, java.util.Map m1, $impl.a1 a, $ints) {}")
        val appRequest = type(
            "$impl.r0",
            "public $impl.v adUnit;",
            "public r0(int i, String a, String b, $impl.v unit, Object o, boolean c, boolean d) {}",
        )
        // m0 has 10 fields (an r0 and 9 ints), one 9-parameter constructor and 40 filler methods.
        val adManager = type(
            "$impl.m0",
            "public $impl.r0 request;",
            *Array(9) { "private int f$it;" },
            "public m0($impl.a1 a, $impl.b1 b, $impl.c1 c, $impl.a1 d, $impl.b1 e, $impl.c1 f, $impl.a1 g, com.chartboost.sdk.Mediation m, int i) {}",
            *Array(40) { "public void m$it() {}" },
        )
        // s0 has three fields and one 7-parameter constructor.
        val sessionManager = type(
            "$impl.s0",
            "public $impl.m0 manager;",
            "private com.chartboost.sdk.ads.Ad ad;",
            "private com.chartboost.sdk.callbacks.AdCallback callback;",
            "public s0($impl.m0 m, $impl.a1 a, java.util.concurrent.atomic.AtomicReference r, " +
                "java.util.concurrent.ScheduledExecutorService s, $impl.b1 b, $impl.c1 c, com.chartboost.sdk.Mediation d) {}",
        )
        // Both ad classes share the same two members: getApi returning s0, and show.
        val (interstitial, rewarded) = listOf("Interstitial", "Rewarded").map {
            type("com.chartboost.sdk.ads.$it", "public $impl.s0 getApi() { return null; }", "public void show() {}")
        }
        return jar(
            "com.chartboost:chartboost-sdk:9.3.1",
            ad, callback, mediation, a1, b1, c1, adUnit, appRequest, adManager, sessionManager, interstitial, rewarded,
        )
    }

    fun pangle(adInfoByCounts: Boolean = false): String {
        val sdk = "com.bytedance.sdk.openadsdk"
        val adSlot = type(
            "$sdk.AdSlot",
            "public String getCodeId() { return null; }",
            "public void setCodeId(String codeId) {}",
            "public int getAdCount() { return 0; }",
            "public org.json.JSONObject toJsonObj() { return null; }",
        )
        val configManager = type("$sdk.core.model.AdConfigManager")
        // This shape has 20 methods: one List, toShortJson, two AdSlot, two String, two boolean,
        // ten void and two int. With toJson, AdInfo has 21 methods, two of which return
        // JSONObject.
        val adInfoMembers = if (adInfoByCounts) {
            listOf("public java.util.List e() { return null; }", "public org.json.JSONObject toShortJson() { return null; }") +
                List(2) { "public $sdk.AdSlot slot$it() { return null; }" } + List(2) { "public String s$it() { return null; }" } +
                List(2) { "public boolean b$it() { return false; }" } + List(10) { "public void v$it() {}" } +
                List(2) { "public int i$it() { return 0; }" }
        } else {
            // This shape has 11 int fields and then methods a to f in that order, where b returns
            // int and e returns List.
            List(11) { "private int f$it;" } + listOf(
                "public void a() {}",
                "public int b() { return 0; }",
                "public void c() {}",
                "public void d() {}",
                "public java.util.List e() { return null; }",
                "public void f() {}",
            )
        }
        val adInfo = type("$sdk.core.model.AdInfo", "public org.json.JSONObject toJson() { return null; }", *adInfoMembers.toTypedArray())
        // The generic signature makes e return List<AdConfigManager>, whose element type is
        // AdCampaign's superclass.
        adInfo.getDeclaredMethod("e").genericSignature = "()Ljava/util/List<L${sdk.replace('.', '/')}/core/model/AdConfigManager;>;"
        // Each return type is paired with a count: 25 String, 4 JSONObject, 100 void, 2 double, 35
        // boolean and 66 int, which is 232 methods.
        val returns = listOf("String" to "null", "org.json.JSONObject" to "null", "void" to "", "double" to "0.0", "boolean" to "false", "int" to "0")
            .zip(listOf(25, 4, 100, 2, 35, 66))
        // AdCampaign has 96 fields (one AdSlot and 95 ints) and extends AdConfigManager.
        val campaign = type(
            "$sdk.core.model.AdCampaign",
            "private $sdk.AdSlot adSlot;",
            *Array(95) { "private int f$it;" },
            *returns.flatMapIndexed { index, (typeAndValue, count) ->
                List(count) { "public ${typeAndValue.first} m${index}_$it() { return ${typeAndValue.second}; }" }
            }.toTypedArray(),
            superclass = configManager.name,
        )
        // Each ad kind yields its callback interface and a Bidding ad class with an AdInfo field,
        // show, win, loss and a setter taking that interface, which is four classes in all.
        val ads = listOf("Interstitial", "Rewarded").flatMap {
            val callback = type("$sdk.api.PAG${it}AdInteractionCallback", isInterface = true)
            listOf(callback, type(
                "$sdk.core.bidding.Bidding${it}Ad",
                "private $sdk.core.model.AdInfo adInfo;",
                "public void show(android.app.Activity activity) {}",
                "public void win(Double price) {}",
                "public void loss(Double price, String reason, String bidder) {}",
                "public void setAdInteractionCallback(${callback.name} callback) {}",
            ))
        }
        // The jar holds 8 classes: AdSlot, AdConfigManager, AdInfo, AdCampaign and the four ad
        // classes.
        return jar("com.pangle.global:ads-sdk:5.5.0.4", adSlot, configManager, adInfo, campaign, *ads.toTypedArray())
    }
}
