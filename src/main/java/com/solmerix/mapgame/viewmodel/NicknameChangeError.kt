package com.solmerix.mapgame.viewmodel

/**
 * Errori possibili durante il cambio nickname
 */
sealed class NicknameChangeError : Exception() {
    /** Nessun user ID disponibile */
    data object NoUserId : NicknameChangeError()
    
    /** Nickname già in uso */
    data object NicknameTaken : NicknameChangeError()
    
    /** Utente non trovato sul server */
    data object UserNotFound : NicknameChangeError()

    /** Formato nickname non valido */
    data object InvalidFormat : NicknameChangeError()

    /** Rate limit server: cambio già effettuato di recente */
    data class RateLimited(val hoursRemaining: Int) : NicknameChangeError()

    /** Errore di rete */
    data object NetworkError : NicknameChangeError()
    
    /** Errore server generico */
    data object ServerError : NicknameChangeError()
}
