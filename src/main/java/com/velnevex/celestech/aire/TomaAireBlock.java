/*
 * Places the Toma de Aire, creates a TomaAireBE for each block, and gives each side of the game
 * its own ticker. On the client the ticker calls `tickCliente`, and on the server it calls
 * `tickServidor`.
 */
package com.velnevex.celestech.aire;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** El bloque de la Toma de Aire. */
public class TomaAireBlock extends Block implements EntityBlock {
  public TomaAireBlock(BlockBehaviour.Properties propiedades) {
    super(propiedades);
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState estado) {
    return new TomaAireBE(pos, estado);
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
      Level level, BlockState estado, BlockEntityType<T> tipo) {
    // Cada lado corre su propio tick.
    if (level.isClientSide) {
      // The block entity is cast to TomaAireBE without checking the given type.
      return (nivel, posicion, estadoBloque, be) -> ((TomaAireBE) be).tickCliente();
    }
    // The air logic runs only through this server ticker.
    return (nivel, posicion, estadoBloque, be) -> ((TomaAireBE) be).tickServidor();
  }
}
