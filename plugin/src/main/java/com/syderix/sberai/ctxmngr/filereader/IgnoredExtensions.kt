/*
 * Supplies a lowercase set of file extensions to reject and converts gitignore-style patterns into
 * regular expressions. The set is parsed from a multi-line string on first access. toRegex walks a
 * pattern one character at a time, and tryToRegex wraps it so that a pattern yielding an invalid
 * expression returns null instead of throwing.
 */
package com.syderix.sberai.ctxmngr.filereader

/**
 * List of file extensions that are binary or otherwise not suitable for text-based operations
 */
object IgnoredExtensions {
    /**
     * Built lazily, once: each line is trimmed and lowercased, and toSet drops repeated entries
     * such as exe, jar and iso.
     */
    val ALL: Set<String> by lazy {
        """
        gitignore
        exe
        so
        d
        slo
        lo
        o
        obj
        dylib
        dll
        out
        app
        class
        x86_64
        hex
        out
        app
        jar
        war
        nar
        ear
        zip
        tar.gz
        rar
        exe
        dll
        bin
        so
        dylib
        out
        app
        msi
        apk
        jar
        bat
        cmd
        com
        scr
        cgi
        gadget
        pif
        wsf
        zip
        rar
        7z
        tar
        gz
        bz2
        xz
        iso
        tgz
        cab
        lzma
        z
        war
        ear
        arj
        ace
        pkg
        img
        sfx
        sit
        sitx
        jpg
        jpeg
        png
        gif
        bmp
        tiff
        ico
        svgz
        psd
        ai
        eps
        raw
        cr2
        nef
        orf
        sr2
        webp
        heic
        dng
        arw
        pef
        raf
        x3f
        mp3
        wav
        flac
        aac
        ogg
        wma
        m4a
        aiff
        alac
        mid
        midi
        pcm
        aif
        mp4
        avi
        mkv
        mov
        wmv
        flv
        mpeg
        mpg
        m4v
        3gp
        vob
        ogv
        rmvb
        pdf
        doc
        docx
        xls
        xlsx
        ppt
        pptx
        odt
        ods
        odp
        rtf
        pages
        numbers
        key
        db
        sqlite
        mdb
        accdb
        dbf
        sqlitedb
        frm
        ibd
        myd
        dat
        fdb
        cfg
        rom
        sav
        bak
        idx
        ttf
        otf
        woff
        woff2
        eot
        fon
        sys
        drv
        vxd
        cpl
        icns
        vmdk
        vdi
        vhd
        dmg
        qcow2
        iso
        msi
        pkg
        deb
        rpm
        sh
        run
        obj
        fbx
        stl
        3ds
        dae
        dxf
        gltf
        glb
        blend
        pak
        asset
        uasset
        bsa
        gcf
        vpk
        sav
        mxf
        mpg
        mts
        m2ts
        rom
        hex
        fw
        crt
        cer
        pem
        p7b
        p7c
        p7s
        der
        p12
        pfx
        jks
        """
            .lineSequence()
            .map { it.trim().lowercase() }
            .toSet()
    }

    /**
     * Any exception from toRegex yields null, for instance when an unmatched bracket is copied
     * through unescaped and the expression fails to compile.
     */
    fun tryToRegex(value: String): Regex? {
        return try {
            toRegex(value)
        } catch (_: Exception) {
            null
        }
    }

    // Converts a gitignore-style pattern into a regular expression
    fun toRegex(value: String): Regex {
        val sb = StringBuilder()
        val startsWithRoot = value.startsWith("/")
        val isDirectory = value.endsWith("/")
        val pattern = value.removePrefix("/")

        // A single star matches within one path segment, and a star followed by another star
        // matches across slashes. A dot is escaped, and a question mark matches any one character.
        pattern.forEachIndexed { index, c ->
            when (c) {
                '*' -> {
                    if (index + 1 < pattern.length && pattern[index + 1] == '*') {
                        sb.append(".*")
                    } else {
                        sb.append("[^/]*")
                    }
                }

                '.' -> sb.append("\\.")
                '?' -> sb.append(".")
                '/' -> sb.append("/")
                else -> sb.append(c)
            }
        }

        // A trailing slash lets the pattern match every path below that directory.
        if (isDirectory) {
            sb.append(".*") // Match anything inside the directory
        }

        // A leading slash anchors the pattern at the start; otherwise it may match after any
        // prefix. For example, *.log becomes (^|.*)[^/]*\.log and /docs/ becomes ^docs/.*.
        if (startsWithRoot) {
            sb.insert(0, "^")
        } else {
            sb.insert(0, "(^|.*)")
        }

        // The expression has no end anchor, so whether it must cover a whole path depends on how
        // the caller applies it.
        return Regex(sb.toString())
    }
}
