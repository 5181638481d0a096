package com.nx.android.domain

import java.io.File

/**
 * Lecture et écriture du pack d'environnement (env.txt et fichiers de
 * métadonnées livrés avec le pack). `languages` lit languages.txt ;
 * `drivers` donne les pilotes listés dans drivers.txt et présents dans
 * le dossier drivers/. Pur JDK (aucun import Android).
 */
object PackEnv {

    /** Paires (code, nom) de languages.txt, dans l'ordre du pack ; nom vide = code. */
    fun languages(pack: File): List<Pair<String, String>> =
        text(File(pack, "languages.txt")).mapNotNull { line ->
            val (code, name) = line.split('=', limit = 2)
            val c = code.trim().ifEmpty { null } ?: return@mapNotNull null
            c to name.trim().ifEmpty { c }
        }

    /** Pilotes réellement livrés : lignes de drivers.txt ∩ dossier drivers/. */
    fun drivers(pack: File): List<String> {
        val dir = File(pack, "drivers")
        return text(File(pack, "drivers.txt")).map { it.trim() }
            .filter { it.isNotEmpty() && File(dir, it).isFile }
    }

    /**
     * Choix du sélecteur de pilote : une entrée sans valeur, puis les pilotes
     * installés, puis ceux livrés avec le pack.
     */
    fun driverChoices(pack: File, installed: List<Pair<String, String>>): List<Pair<String, String?>> =
        listOf<Pair<String, String?>>("" to null) + installed + drivers(pack).map { it to it }

    /** Valeurs actuelles (DM_LANG, DM_VK_DRIVER), null si absentes. */
    fun current(pack: File): Pair<String?, String?> {
        var lang: String? = null
        var drv: String? = null
        for (l in lines(pack)) {
            val (k, v) = splitRow(l)
            if (k == "DM_LANG") lang = v else if (k == "DM_VK_DRIVER") drv = v
        }
        return lang to drv
    }

    /**
     * Réécrit DM_LANG et DM_VK_DRIVER en fin de fichier (autres lignes
     * conservées dans l'ordre, valeur null = ligne enlevée), via un fichier
     * temporaire puis rename.
     */
    fun set(pack: File, lang: String?, driver: String?) {
        val rest = lines(pack).filterNot {
            val k = splitRow(it).first
            k == "DM_LANG" || k == "DM_VK_DRIVER"
        }.toMutableList()
        if (lang != null) rest.add("DM_LANG=$lang")
        if (driver != null) rest.add("DM_VK_DRIVER=$driver")
        val env = File(pack, "env.txt")
        val tmp = File(pack, "env.txt.new")
        tmp.writeText((rest + "").joinToString("\n"), Charsets.UTF_8)
        if (!tmp.renameTo(env)) {
            env.writeText((rest + "").joinToString("\n"), Charsets.UTF_8)
            tmp.delete()
        }
    }

    private fun lines(pack: File): List<String> = try {
        File(pack, "env.txt").readText(Charsets.UTF_8).split('\n').map { it.trimEnd('\r') }
            .filter { it.isNotEmpty() }
    } catch (_: Exception) { emptyList() }

    private fun text(f: File): List<String> = try {
        f.readText(Charsets.UTF_8).split('\n').map { it.trimEnd('\r') }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
    } catch (_: Exception) { emptyList() }

    private fun splitRow(l: String): Pair<String, String> {
        val i = l.indexOf('=')
        return if (i <= 0) "" to "" else l.substring(0, i) to l.substring(i + 1)
    }
}
