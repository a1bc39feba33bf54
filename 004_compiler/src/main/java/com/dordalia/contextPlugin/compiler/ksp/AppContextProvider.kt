package com.dordalia.contextPlugin.compiler.ksp

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.validate
import com.dordalia.contextPlugin.annotation.AppContext

/**
 * Entry point KSP uses to build the processor; it passes the environment's code generator and
 * logger straight through.
 */
class AppContextProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        return Processor(
            environment.codeGenerator,
            environment.logger
        )
    }

    private class Processor(
        private val codeGenerator: CodeGenerator,
        private val logger: KSPLogger
    ) : SymbolProcessor {
        override fun process(resolver: Resolver): List<KSAnnotated> {
            // The `!!` holds because a named annotation class always has a qualified name.
            val symbols = resolver.getSymbolsWithAnnotation(AppContext::class.qualifiedName!!)
            // Only valid classes are kept; any other annotated symbol gets no helper, and one that
            // is not yet valid gets it in a later round.
            val targetSymbols =
                symbols.filter { it is KSClassDeclaration && it.validate() }
                    .map { it as KSClassDeclaration }
                    .toList()
            HelperClassGenerator.generate(codeGenerator, logger, targetSymbols)
            // Symbols that are not yet valid are deferred to the next round
            return symbols.filter { !it.validate() }.toList()
        }
    }
}
