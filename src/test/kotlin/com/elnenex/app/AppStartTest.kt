package com.elnenex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.elnenex.app.data.ProductDbHelper
import com.elnenex.app.data.ProductItem
import com.elnenex.app.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start: the launcher activity with two saved products. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @Test
    fun launcherShowsSavedProducts() {
        val context = RuntimeEnvironment.getApplication()
        val db = ProductDbHelper(context)
        db.insert(ProductItem(title = "Kaos Polos Katun", originalUrl = "https://shopee.co.id/a", platform = "shopee"))
        db.insert(ProductItem(title = "Sepatu Lari", originalUrl = "https://tokopedia.link/b", platform = "tokopedia"))

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(launch)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        val list = root.findViewById<RecyclerView>(R.id.rvProducts)
        val count = root.findViewById<TextView>(R.id.tvTotalCount).text.toString()
        assertEquals("2 produk tersimpan", count)
        assertEquals(2, list.adapter!!.itemCount)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvProductTitle).text.toString() }
        assertEquals(listOf("Sepatu Lari", "Kaos Polos Katun"), titles)

        println("Layar utama: ${root.findViewById<TextView>(R.id.tvAppTitle).text} | $count | " +
            "${root.findViewById<TextView>(R.id.tvLicenseTitle).text} | produk: $titles")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Gambar layar: ${png.absolutePath}")
        assertTrue(root.findViewById<View>(R.id.layoutEmpty).visibility == View.GONE)
    }
}
