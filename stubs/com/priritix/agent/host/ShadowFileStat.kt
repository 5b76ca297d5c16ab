// Part of the host stand-in (see HostMain.kt): stat by path and fstat on an open descriptor as
// Android's libcore answers them. Robolectric's libcore.io.Linux gives fstat on a descriptor an empty
// StructStat (mode 0, size 0) and stat by path no device, inode or nanoseconds, so a check that
// compares the two never holds. Here both read the file's own attributes from this machine (Linux),
// a descriptor through /proc/self/fd, which still names the open file after a rename or delete.
package com.priritix.agent.host

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import android.system.StructTimespec
import java.io.FileDescriptor
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowFileStat : ShadowLinux() {
  @Implementation
  override fun stat(path: String): StructStat = read("stat", Paths.get(path))

  @Implementation
  override fun fstat(fd: FileDescriptor): StructStat {
    val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
    return read("fstat", Paths.get("/proc/self/fd/$number"))
  }

  private fun read(call: String, path: Path): StructStat {
    val unix = try {
      Files.readAttributes(path, "unix:*")
    } catch (error: NoSuchFileException) {
      throw ErrnoException(call, OsConstants.ENOENT)
    } catch (error: IOException) {
      throw ErrnoException(call, OsConstants.EIO)
    }
    fun long(key: String) = (unix[key] as Number).toLong()
    fun time(key: String) = (unix[key] as FileTime).to(TimeUnit.NANOSECONDS).let { StructTimespec(it / 1_000_000_000, it % 1_000_000_000) }
    val size = long("size")
    return StructStat(
      long("dev"), long("ino"), long("mode").toInt(), long("nlink"), long("uid").toInt(), long("gid").toInt(), long("rdev"),
      size, time("lastAccessTime"), time("lastModifiedTime"), time("ctime"), 4096L, (size + 511) / 512,
    )
  }
}
